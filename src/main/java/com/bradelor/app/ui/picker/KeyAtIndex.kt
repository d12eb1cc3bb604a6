/*
 * Turns a list index into a key via items[index]; an out-of-range index throws.
 */
package com.bradelor.app.ui.picker

private class KeyAtIndex(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
