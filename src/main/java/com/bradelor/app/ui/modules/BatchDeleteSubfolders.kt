/*
 * Confirms a batch delete of the selected subfolders: it passes the selected ids to the view
 * model, then closes the dialog, leaves selection mode and empties the selection.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

internal class BatchDeleteSubfolders(
    private val vm: EntryListViewModel,
    private val subSelectedIds: MutableState<Set<String>>,
    private val showSubBatchDelete: MutableState<Boolean>,
    private val subSelecting: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        vm.deleteSubfolders(subSelectedIds.value)
        showSubBatchDelete.value = false
        subSelecting.value = false
        subSelectedIds.value = emptySet()
    }
}
