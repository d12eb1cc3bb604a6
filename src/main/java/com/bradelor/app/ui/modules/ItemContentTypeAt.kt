/*
 * Adapts a per-record content-type function to the index-based form a lazy list asks for.
 */
package com.bradelor.app.ui.modules

import com.bradelor.app.data.model.ReminderRecord

internal class ItemContentTypeAt(
    private val contentType: (ReminderRecord) -> Any?,
    private val items: List<ReminderRecord>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
