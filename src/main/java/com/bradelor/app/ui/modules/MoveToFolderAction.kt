/*
 * Click handler bound to one folder when it is built, so each menu item carries its own target.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

import com.bradelor.app.data.model.Folder

/** A folder menu item's action — moves the selection into [folder]. */
internal class MoveToFolderAction(
    private val vm: EntryListViewModel,
    private val folder: Folder,
    private val moveMenu: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<String>>,
    private val selecting: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        moveMenu.value = false
        // Reads the ids before they are cleared below; reversing these steps would move an empty
        // set.
        vm.batchMove(selectedIds.value, folder.id)
        selecting.value = false
        selectedIds.value = emptySet()
    }
}
