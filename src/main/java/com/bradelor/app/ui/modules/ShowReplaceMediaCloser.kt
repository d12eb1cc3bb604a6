/*
 * Closes the replace-media picker by clearing the shared showReplaceMedia flag.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

internal class ShowReplaceMediaCloser(
    private val showReplaceMedia: MutableState<Boolean>
) : (() -> Unit) {
    override fun invoke() {
        showReplaceMedia.value = false
    }
}
