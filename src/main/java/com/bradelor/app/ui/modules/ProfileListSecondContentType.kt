package com.bradelor.app.ui.modules

internal class ProfileListSecondContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the access throws.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
