/*
 * Opens the replace-files picker by setting the shared showReplaceFiles flag.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

internal class ShowReplaceFilesOpener(
    private val showReplaceFiles: MutableState<Boolean>
) : (() -> Unit) {
    override fun invoke() {
        showReplaceFiles.value = true
    }
}
