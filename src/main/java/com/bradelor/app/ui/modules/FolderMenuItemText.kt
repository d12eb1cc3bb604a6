/*
 * Shows a folder's name as plain text for a move-menu item.
 */
package com.bradelor.app.ui.modules

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.bradelor.app.data.model.Folder

@Composable
internal fun FolderMenuItemText(folder: Folder) {
    Text(folder.name)
}
