/*
 * Callback object: passes false to setShowDeleteConfirm for the held state, then hands onDone to
 * the view model's delete.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

internal class DeleteConfirmAction(
    private val vm: CreateEntryViewModel,
    private val onDone: () -> Unit,
    private val showDeleteConfirmState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowDeleteConfirm(showDeleteConfirmState, false)
        vm.delete(onDone)
    }
}
