/*
 * Submits a share of the selected subfolders with the chosen targets and day count, then closes
 * the dialog, leaves selection mode and clears the selection.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

internal class ShareSubfolders(
    private val vm: EntryListViewModel,
    private val subSelectedIds: MutableState<Set<String>>,
    private val targets: MutableState<Set<String>>,
    private val days: MutableState<String>,
    private val showSubShareDialog: MutableState<Boolean>,
    private val subSelecting: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Days text that is not a valid Int, such as "" or "99999999999", falls back to 0.
        vm.shareFolders(subSelectedIds.value, targets.value.toList(), days.value.toIntOrNull() ?: 0)
        showSubShareDialog.value = false
        subSelecting.value = false
        subSelectedIds.value = emptySet()
    }
}
