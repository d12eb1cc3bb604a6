/*
 * Click handler that opens the editor on this record, paired with its kind. A non-null record
 * marks an edit rather than a new entry.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

import com.bradelor.app.data.model.ReminderRecord

internal class EditReminderAction(
    private val record: ReminderRecord,
    private val editor: MutableState<EditorTarget?>
) : () -> Unit {
    override fun invoke() {
        editor.value = EditorTarget(record.kind, record)
    }
}
