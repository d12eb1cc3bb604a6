/*
 * Opens the subfolder share dialog only when connected; otherwise it asks the view model to show a
 * message.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

private class ShareSubfolderAction(
    private val connected: Boolean,
    private val vm: EntryListViewModel,
    private val showSubShareDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (!connected) vm.setMessage("未连接服务器，无法分享") else showSubShareDialog.value = true
    }
}
