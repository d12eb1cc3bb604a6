/*
 * Deletes a reminder optimistically. It clears the pending-deletion state, marks the id in
 * removedIds and drops the record from the shown list at once, then deletes it through the
 * repository in a coroutine. If that fails, it unmarks the id, shows a snackbar and reloads the
 * list newest first.
 */
package com.bradelor.app.ui.modules

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.bradelor.app.data.model.ReminderRecord
import com.bradelor.app.data.repository.HomeRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteReminderConfirm(private val removedIds: MutableSet<String>, private val rec: ReminderRecord, private val scope: CoroutineScope, private val toBeDeletedState: MutableState<ReminderRecord?>, private val recordsState: MutableState<List<ReminderRecord>>, private val repo: HomeRepository, private val snackbar: SnackbarHostState) : () -> Unit {
    override fun invoke() {
        toBeDeletedState.value = null
        removedIds.add(rec.id)
        recordsState.value = recordsState.value.filter { it.id != rec.id }
        scope.launch {
            when {
                // Success needs no further step, because the list was already updated.
                repo.deleteReminder(rec.id).isSuccess -> { }
                else -> {
                    removedIds.remove(rec.id)
                    snackbar.showSnackbar("Failed to delete reminder. Please try again.")
                    // If this reload also fails, the list stays without the record.
                    repo.getReminders().onSuccess { replacement ->
                        recordsState.value = replacement.sortedByDescending { it.createdAt }
                    }
                }
            }
        }
    }
}
