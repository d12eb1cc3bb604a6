package com.bradelor.app.ui.modules

/**
 * Content-type lookup for the CSV list; the index must lie within items.
 */
internal class CsvTableContentType(private val items: List<List<String>>) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? {
        // Every row shares the same (null) content type.
        items[index]
        return null
    }
}
