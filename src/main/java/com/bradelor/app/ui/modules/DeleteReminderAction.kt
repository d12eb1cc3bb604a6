/*
 * Click handler that only marks this reminder as pending deletion. The delete itself is not
 * performed here.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

import com.bradelor.app.data.model.ReminderRecord

internal class DeleteReminderAction(
    private val record: ReminderRecord,
    private val toBeDeleted: MutableState<ReminderRecord?>
) : () -> Unit {
    override fun invoke() {
        toBeDeleted.value = record
    }
}
