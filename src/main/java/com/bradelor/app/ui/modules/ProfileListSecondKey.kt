package com.bradelor.app.ui.modules

internal class ProfileListSecondKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * The index must lie within items, or the access throws.
     */
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
