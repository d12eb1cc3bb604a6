/*
 * Composable dropdown content with a rename entry and a delete entry; each click clears the shared
 * menu flag, closing the menu, then forwards to the matching callback.
 */
package com.bradelor.app.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class RichFolderCardMenuItems(
    private val onRename: () -> Unit,
    private val onDelete: () -> Unit,
    private val menuState: MutableState<Boolean>
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(scope: ColumnScope) {
        // remember is keyed on the callback only, so a new onRename builds a new handler, while
        // menuState is captured when the handler is built.
        DropdownMenuItem(
            text = { Text(Strings.Common.RENAME) },
            onClick = remember(onRename) { RichFolderCardRename(onRename, menuState) }
        )
        DropdownMenuItem(
            text = { Text(Strings.Common.DELETE) },
            onClick = remember(onDelete) { RichFolderCardDelete(onDelete, menuState) }
        )
    }
}
