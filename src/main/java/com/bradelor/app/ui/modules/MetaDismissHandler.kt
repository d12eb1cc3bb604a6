/*
 * Hides the metadata view by setting the shared showMeta flag to false.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

internal class MetaDismissHandler(private val showMeta: MutableState<Boolean>) : (() -> Unit) {
    override fun invoke() {
        showMeta.value = false
    }
}
