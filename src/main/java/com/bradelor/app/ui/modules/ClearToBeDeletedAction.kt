package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState
import com.bradelor.app.data.model.ReminderRecord

/** Clears the pending reminder-deletion tracking state. */
internal class ClearToBeDeletedAction(private val toBeDeletedState: MutableState<ReminderRecord?>) : () -> Unit {
    /**
     * Same reset DeleteReminderConfirm does first, without deleting anything.
     */
    override fun invoke() { toBeDeletedState.value = null }
}
