/*
 * Menu action that clears the shared menu flag first, closing the dropdown, then calls the rename
 * callback.
 */
package com.bradelor.app.ui.components

import androidx.compose.runtime.MutableState

internal class RichFolderCardRename(
    private val onRename: () -> Unit,
    private val menuState: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        menuState.value = false
        onRename()
    }
}
