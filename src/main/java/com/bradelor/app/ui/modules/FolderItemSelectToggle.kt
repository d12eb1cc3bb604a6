/*
 * Checkbox toggle for a folder item. It removes the folder's id from subSelectedIds if present and
 * adds it otherwise, leaving sub-selection mode untouched.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

import com.bradelor.app.data.model.Folder

// FolderItem 复选框切换动作。
internal class FolderItemSelectToggle(
    private val folder: Folder,
    private val subSelectedIds: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        subSelectedIds.value = if (folder.id in subSelectedIds.value) {
            subSelectedIds.value - folder.id
        } else {
            subSelectedIds.value + folder.id
        }
    }
}
