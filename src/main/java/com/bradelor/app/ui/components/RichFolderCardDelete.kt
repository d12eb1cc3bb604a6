/*
 * Menu action that closes the dropdown by clearing its shared flag, then runs the delete callback.
 */
package com.bradelor.app.ui.components

import androidx.compose.runtime.MutableState

internal class RichFolderCardDelete(
    private val onDelete: () -> Unit,
    private val menuState: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        menuState.value = false
        onDelete()
    }
}
