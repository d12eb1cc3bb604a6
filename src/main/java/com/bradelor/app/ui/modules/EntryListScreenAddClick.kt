/*
 * Handles the entry list's add button. It runs entryListScreenAddHere first and only continues
 * when that check passes. It then writes three shared states to open the target dialog.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

import com.bradelor.app.ui.ModuleDef

// EntryListScreen 添加按钮点击：通过检查后预选当前文件夹并打开目标弹窗。
internal class EntryListScreenAddClick(
    private val folderId: String,
    private val cannotAddHere: Boolean,
    private val vm: EntryListViewModel,
    private val module: ModuleDef,
    private val targetChoice: MutableState<String>,
    private val newTargetName: MutableState<String>,
    private val showTargetDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // When the check returns false, nothing is written and the dialog stays closed.
        if (!entryListScreenAddHere(cannotAddHere, vm, module)) return
        // Preselect the current folder and clear any leftover name before raising
        // showTargetDialog.
        targetChoice.value = folderId
        newTargetName.value = ""
        showTargetDialog.value = true
    }
}
