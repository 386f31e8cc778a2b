/*
 * Reads a field from the backing map, but only after the codec's schema admits its name.
 */
package io.github.syravel.modules.v2.records.readers

import io.github.syravel.modules.v2.records.RecordCodec

class MapRecordReader(private val type: RecordCodec<*>, private val map: Map<String, Any?>) : RecordReader {
  override fun read(name: String): Any? {
    type.schema.requireField(name)
    return map[name]
  }
}
