/*
 * Turns on selection mode and adds this folder's id to the selected set, assigning a new set
 * rather than changing the old one.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

import com.bradelor.app.data.model.Folder

class StartFolderSelection(
    private val folder: Folder,
    private val selecting: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        selecting.value = true
        selectedIds.value = selectedIds.value + folder.id
    }
}
