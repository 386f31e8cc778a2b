/*
 * Converts records to and from readers and writers. Each codec supplies the record class, the
 * schema, decode and encode. The default fromMap and toMap methods wrap a map in a map-based
 * reader or writer, built from the type that RecordRegistry returns for this codec. They then hand
 * off to decode or to the writer.
 */
package io.github.syravel.modules.v2.records

import io.github.syravel.modules.v2.records.readers.MapRecordReader
import io.github.syravel.modules.v2.records.readers.RecordReader
import io.github.syravel.modules.v2.records.writers.MapRecordWriter
import io.github.syravel.modules.v2.records.writers.RecordWriter
import java.net.MalformedURLException

interface RecordCodec<T : Record> {
  val recordClass: Class<T>
  val schema: RecordSchema

  @Throws(MalformedURLException::class)
  fun decode(reader: RecordReader): T
  fun encode(value: T, writer: RecordWriter)

  /**
   * Decodes a map into a record.
   */
  @Throws(MalformedURLException::class)
  fun fromMap(map: Map<String, Any?>): T {
    // A MalformedURLException thrown by decode passes through to the caller unchanged.
    val reader = MapRecordReader(RecordRegistry.typeFor(this), map)
    return decode(reader)
  }

  /**
   * Encodes a record into a map.
   *
   * @return Map representation of the record.
   */
  fun toMap(value: T): Map<String, Any?> {
    val writer = MapRecordWriter(RecordRegistry.typeFor(this))
    return writer.encode(value)
  }
}
