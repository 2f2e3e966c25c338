/*
 * Maps every list item to a null content type, whatever its value.
 */
package me.elrerex.app.ui

object DiagnosticLineContentType : (Any?) -> Nothing? {
  override operator fun invoke(item: Any?): Nothing? = null
}
