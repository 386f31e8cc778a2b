/*
 * Tests RecordCodec's fromMap and toMap with two codecs defined here: LinkCodec, which stores its
 * URL as a string, and NoteCodec, which no test registers. RecordRegistry is one object shared by
 * the process, keyed by record class. So each test registers the codec it needs, and a later
 * registration for Link replaces the earlier one.
 */
package io.github.syravel.modules.v2.records

import io.github.syravel.modules.v2.records.readers.RecordReader
import io.github.syravel.modules.v2.records.writers.RecordWriter
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RecordCodecTest {
  data class Link(val title: String, val url: URL) : Record

  /** A caller's codec; [extraField] names a field outside the schema that it also reads and writes. */
  class LinkCodec(private val extraField: String? = null) : RecordCodec<Link> {
    override val recordClass = Link::class.java
    override val schema = RecordSchema("title", "url")

    override fun decode(reader: RecordReader): Link {
      // The extra field is read first, so the schema check fails before any real field is touched.
      extraField?.let { reader.read(it) }
      return Link(reader.read("title") as String, URL(reader.read("url") as String))
    }

    override fun encode(value: Link, writer: RecordWriter) {
      writer.write("title", value.title)
      writer.write("url", value.url.toString())
      extraField?.let { writer.write(it, 1) }
    }
  }

  data class Note(val text: String) : Record

  object NoteCodec : RecordCodec<Note> {
    override val recordClass = Note::class.java
    override val schema = RecordSchema("text")
    override fun decode(reader: RecordReader) = Note(reader.read("text") as String)
    override fun encode(value: Note, writer: RecordWriter) = writer.write("text", value.text)
  }

  @Test
  fun registeredCodecRoundTripsAMap() {
    val codec = LinkCodec()
    // The registry lookup is by recordClass, so this must run before fromMap or toMap.
    RecordRegistry.register(codec)
    val map = mapOf("title" to "Docs", "url" to "https://example.org/docs")

    val link = codec.fromMap(map)
    assertEquals(Link("Docs", URL("https://example.org/docs")), link)
    // The URL's string form matches the input here, so the map comes back equal.
    assertEquals(map, codec.toMap(link))
  }

  @Test
  fun unregisteredCodecFailsPlainly() {
    // The message comes from RecordRegistry.typeFor, which names the class that has no codec.
    val decode = assertThrows(IllegalStateException::class.java) { NoteCodec.fromMap(mapOf("text" to "hi")) }
    assertTrue(decode.message!!.contains("No codec is registered"))
    assertThrows(IllegalStateException::class.java) { NoteCodec.toMap(Note("hi")) }
  }

  @Test
  fun fieldOutsideTheSchemaFailsWhenReadOrWritten() {
    val codec = LinkCodec(extraField = "visits")
    RecordRegistry.register(codec)

    // The schema check throws IllegalArgumentException, and its message quotes the field outside
    // the schema.
    val read = assertThrows(IllegalArgumentException::class.java) { codec.fromMap(mapOf("title" to "Docs", "url" to "https://example.org")) }
    assertTrue(read.message!!.contains("'visits'"))
    // Writing fails on the extra field, which is written after title and url.
    assertThrows(IllegalArgumentException::class.java) { codec.toMap(Link("Docs", URL("https://example.org"))) }
  }
}
