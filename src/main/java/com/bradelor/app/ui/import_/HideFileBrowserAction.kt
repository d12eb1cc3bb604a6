package com.bradelor.app.ui.import_

import androidx.compose.runtime.MutableState

/** Dismiss callback for the file browser: hides it. */
internal class HideFileBrowserAction(
    private val showFileBrowser: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Dismissing only clears the flag; no import runs and onResult stays uncalled.
        showFileBrowser.value = false
    }
}
