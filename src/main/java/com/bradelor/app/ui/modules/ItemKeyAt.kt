/*
 * Maps a lazy-list index to the key of the record at that position.
 */
package com.bradelor.app.ui.modules

import com.bradelor.app.data.model.ReminderRecord

internal class ItemKeyAt(private val key: (ReminderRecord) -> Any, private val items: List<ReminderRecord>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
