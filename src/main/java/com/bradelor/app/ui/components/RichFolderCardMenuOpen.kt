/*
 * Opens the menu by setting the shared flag to true.
 */
package com.bradelor.app.ui.components

import androidx.compose.runtime.MutableState

internal class RichFolderCardMenuOpen(private val menuState: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        menuState.value = true
    }
}
