/*
 * The save handler passes the current body text to the view model, then leaves edit mode so the
 * edit icon returns.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

internal class DocViewerSaveBody(
    private val vm: DocViewerViewModel,
    private val body: MutableState<String>,
    private val editingBody: MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        vm.saveBody(body.value)
        editingBody.value = false
    }
}
