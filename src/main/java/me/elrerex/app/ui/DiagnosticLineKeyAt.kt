/*
 * Adapts a per-item key function into a lookup by list index.
 */
package me.elrerex.app.ui

class DiagnosticLineKeyAt(
  internal val key: (Any?) -> Any?,
  internal val items: List<*>,
) : (Int) -> Any? {
  override operator fun invoke(index: Int): Any? = key(items[index])
}
