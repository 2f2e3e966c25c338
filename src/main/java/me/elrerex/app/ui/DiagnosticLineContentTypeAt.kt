/*
 * Adapts a per-item content-type function into a lookup by list index.
 */
package me.elrerex.app.ui

class DiagnosticLineContentTypeAt(
  internal val contentType: (Any?) -> Any?,
  internal val items: List<*>,
) : (Int) -> Any? {
  override operator fun invoke(index: Int): Any? = contentType(items[index])
}
