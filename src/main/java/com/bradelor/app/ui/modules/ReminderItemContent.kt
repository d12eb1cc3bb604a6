/*
 * Renders the reminder at one list index as a row. Its edit and delete handlers only set shared
 * editor or pending-delete state.
 */
package com.bradelor.app.ui.modules

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.bradelor.app.data.model.ReminderRecord

@Composable
internal fun LazyItemScope.ReminderItemContent(
    items: List<ReminderRecord>,
    editor: MutableState<EditorTarget?>,
    toBeDeleted: MutableState<ReminderRecord?>,
    index: Int
) {
    val rec = items[index]
    // remember(rec) reuses each handler across recompositions and builds new ones only when the
    // record at this index changes.
    val onEdit = remember(rec) { EditReminderAction(rec, editor) }
    val onDelete = remember(rec) { DeleteReminderAction(rec, toBeDeleted) }
    ReminderRecordRow(rec, onEdit, onDelete)
}
