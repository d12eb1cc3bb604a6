/*
 * Begins renaming a single subfolder: it sets it as the rename target, fills the name field with
 * its current name, and exits selection mode.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState
import com.bradelor.app.data.model.Folder

private class StartRenameSubfolder(
    private val one: Folder?,
    private val subRenameTarget: MutableState<Folder?>,
    private val subFolderName: MutableState<String>,
    private val subSelecting: MutableState<Boolean>,
    private val subSelectedIds: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // A null folder leaves every state unchanged, so the click does nothing.
        if (one != null) {
            subRenameTarget.value = one
            subFolderName.value = one.name
            subSelecting.value = false
            subSelectedIds.value = emptySet()
        }
    }
}
