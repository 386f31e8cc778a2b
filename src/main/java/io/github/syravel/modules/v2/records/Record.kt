package io.github.syravel.modules.v2.records

/** A value that a [RecordCodec] turns into a map and back. */
interface Record
