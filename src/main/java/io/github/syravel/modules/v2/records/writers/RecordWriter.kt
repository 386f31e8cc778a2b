package io.github.syravel.modules.v2.records.writers

/**
 * Handed to a codec's encode, which writes each field by name.
 */
interface RecordWriter {
  /** Writes the schema's field [name]; a field outside the schema fails. */
  fun write(name: String, value: Any?)
}
