/*
 * Returns the content type of items[index]; an out-of-range index throws.
 */
package com.bradelor.app.ui.picker

private class ContentTypeAtIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
