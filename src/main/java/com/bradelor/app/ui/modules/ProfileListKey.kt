/*
 * Turns an item-based key lambda into one that takes an index into items.
 */
package com.bradelor.app.ui.modules

internal class ProfileListKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
