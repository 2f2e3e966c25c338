/*
 * Returns the content type of the item at a given list index.
 */
package me.elrerex.app.ui

class HomeScreenContentTypeLambda(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : Function1<Int, Any?> {
  override operator fun invoke(it: Int): Any? = contentType(items[it])
}
