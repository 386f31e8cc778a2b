package io.github.syravel.modules.v2.records.readers

/**
 * Handed to a codec's decode, which reads each field by name.
 */
interface RecordReader {
  /** The value of the schema's field [name], or null when it is absent; a field outside the schema fails. */
  fun read(name: String): Any?
}
