/*
 * No-argument callback that only passes false to setShowDeleteConfirm for the held state.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

internal class HideDeleteConfirm(
    private val showDeleteConfirmState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowDeleteConfirm(showDeleteConfirmState, false)
    }
}
