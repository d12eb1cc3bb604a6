/*
 * Closes the replace-files picker by clearing the shared showReplaceFiles flag.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

internal class ShowReplaceFilesCloser(
    private val showReplaceFiles: MutableState<Boolean>
) : (() -> Unit) {
    override fun invoke() {
        showReplaceFiles.value = false
    }
}
