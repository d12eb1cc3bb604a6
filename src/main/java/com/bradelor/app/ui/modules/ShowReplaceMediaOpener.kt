/*
 * Opens the replace-media picker by setting the shared showReplaceMedia flag.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

internal class ShowReplaceMediaOpener(
    private val showReplaceMedia: MutableState<Boolean>
) : (() -> Unit) {
    override fun invoke() {
        showReplaceMedia.value = true
    }
}
