package io.github.syravel.modules.v2.records

/** The names of the fields a record is read from and written to. */
class RecordSchema(vararg fields: String) {
  /**
   * Duplicate names collapse into one, and the order of first appearance is kept.
   */
  val fields: Set<String> = fields.toSet()

  fun requireField(name: String) = require(name in fields) { "Field '$name' is not in the schema $fields" }
}
