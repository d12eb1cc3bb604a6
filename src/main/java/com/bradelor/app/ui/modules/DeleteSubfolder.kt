/*
 * Deletes one subfolder by its id through the view model, then clears the delete target so the
 * confirmation closes.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState
import com.bradelor.app.data.model.Folder

private class DeleteSubfolder(
    private val vm: EntryListViewModel,
    private val folder: Folder,
    private val subDeleteTarget: MutableState<Folder?>,
) : () -> Unit {
    override fun invoke() {
        vm.deleteSubfolder(folder.id)
        subDeleteTarget.value = null
    }
}
