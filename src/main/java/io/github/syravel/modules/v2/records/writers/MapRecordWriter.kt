package io.github.syravel.modules.v2.records.writers

import io.github.syravel.modules.v2.records.Record
import io.github.syravel.modules.v2.records.RecordCodec

class MapRecordWriter<T : Record>(private val type: RecordCodec<T>) : RecordWriter {
  private val map = linkedMapOf<String, Any?>()

  override fun write(name: String, value: Any?) {
    type.schema.requireField(name)
    map[name] = value
  }

  /** Runs the type's codec on [value] and returns the map it wrote. */
  fun encode(value: T): Map<String, Any?> {
    type.encode(value, this)
    // Returns a copy in write order; a second encode on this writer keeps fields written before.
    return map.toMap()
  }
}
