/*
 * No-argument callback that only passes false to setShowFileBrowser for the held state.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

internal class HideFileBrowser(
    private val showFileBrowserState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowFileBrowser(showFileBrowserState, false)
    }
}
