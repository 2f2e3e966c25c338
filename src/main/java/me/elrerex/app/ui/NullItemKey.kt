package me.elrerex.app.ui

// Default per-item value for lazy list items: always null.
object NullItemKey : (Any?) -> Any? {
    /**
     * The item is ignored, so every item gets null.
     */
    override fun invoke(item: Any?) = null
}
