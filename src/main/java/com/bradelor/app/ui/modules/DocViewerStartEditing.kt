/*
 * A click handler that turns on body edit mode, which swaps the edit button for save.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

internal class DocViewerStartEditing(
    private val editingBody: MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        editingBody.value = true
    }
}
