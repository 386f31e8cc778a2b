package io.github.syravel.modules.v2.records

import java.util.concurrent.ConcurrentHashMap

/** Holds the codec registered for each record class; that codec is the type records are read and written through. */
object RecordRegistry {
  private val types = ConcurrentHashMap<Class<*>, RecordCodec<*>>()

  /**
   * A second codec for the same record class replaces the first, so typeFor returns the later one.
   */
  fun register(codec: RecordCodec<*>) {
    types[codec.recordClass] = codec
  }

  @Suppress("UNCHECKED_CAST")
  fun <T : Record> typeFor(codec: RecordCodec<T>): RecordCodec<T> =
    types[codec.recordClass] as RecordCodec<T>?
      ?: throw IllegalStateException("No codec is registered for ${codec.recordClass.name}")
}
