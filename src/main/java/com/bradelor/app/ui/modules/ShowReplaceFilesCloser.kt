package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

private class ShowReplaceFilesCloser(
    private val showReplaceFiles: MutableState<Boolean>
) : (() -> Unit) {
    /**
     * Cancel path: hides the file picker without calling replacePicked.
     */
    override fun invoke() {
        showReplaceFiles.value = false
    }
}
