/*
 * Dismiss handler that only sets the shared menu flag to false.
 */
package com.bradelor.app.ui.components

import androidx.compose.runtime.MutableState

internal class RichFolderCardMenuDismiss(private val menuState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        menuState.value = false
    }
}
