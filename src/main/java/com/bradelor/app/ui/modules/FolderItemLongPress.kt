/*
 * A long press turns on sub-selection mode and adds this folder's id. If the id is already
 * present, the set stays the same.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

import com.bradelor.app.data.model.Folder

// FolderItem 长按进入多选动作。
internal class FolderItemLongPress(
    private val folder: Folder,
    private val subSelecting: MutableState<Boolean>,
    private val subSelectedIds: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        subSelecting.value = true
        subSelectedIds.value = subSelectedIds.value + folder.id
    }
}
