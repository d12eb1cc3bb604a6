/*
 * Builds a lazy-list item key by passing each index and its CSV row to key.
 */
package com.bradelor.app.ui.modules

internal class CsvTableItemKey(
    private val key: (Int, List<String>) -> Any,
    private val items: List<List<String>>,
) : ((Int) -> Any) {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
