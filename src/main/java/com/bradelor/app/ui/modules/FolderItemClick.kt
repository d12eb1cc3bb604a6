/*
 * Handles a tap on a folder item. In sub-selection mode it toggles the folder's id in
 * subSelectedIds. Otherwise it opens the folder by passing its id and name to onOpenFolder.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

import com.bradelor.app.data.model.Folder

// FolderItem 自身点击动作。
internal class FolderItemClick(
    private val folder: Folder,
    private val onOpenFolder: (String, String) -> Unit,
    private val subSelecting: MutableState<Boolean>,
    private val subSelectedIds: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        if (subSelecting.value) {
            // A new set is assigned instead of mutating the old one, so MutableState registers the
            // change and recomposes.
            subSelectedIds.value = if (folder.id in subSelectedIds.value) {
                subSelectedIds.value - folder.id
            } else {
                subSelectedIds.value + folder.id
            }
        } else {
            onOpenFolder(folder.id, folder.name)
        }
    }
}
