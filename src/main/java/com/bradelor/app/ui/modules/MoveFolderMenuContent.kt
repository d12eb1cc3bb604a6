/*
 * Emits the move menu's items inside the caller's column scope. Each click is handled by an action
 * object that closes the menu, moves the selection and clears it.
 */
package com.bradelor.app.ui.modules

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.bradelor.app.data.model.Folder
import com.bradelor.app.data.repository.FolderList
import com.bradelor.app.util.Resource

/** Items of the move menu: a folder-less target for health, then every loaded folder. */
@Composable
internal fun ColumnScope.MoveFolderMenuContent(
    type: String,
    vm: EntryListViewModel,
    moveMenu: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>,
    selecting: MutableState<Boolean>,
    foldersState: State<Resource<FolderList>>,
) {
    // Only the health type gets a move entry with a null target.
    if (type == "health") {
        DropdownMenuItem(
            text = { Text("No folder") },
            onClick = BatchMoveAction(vm, moveMenu, selectedIds, selecting),
        )
    }
    // Folders appear only when the state is a Success. Any other state, or a null payload, leaves
    // at most the no-folder item.
    val folders: List<Folder>? = (foldersState.value as? Resource.Success)?.data?.folders
    if (folders != null) {
        for (folder in folders) {
            DropdownMenuItem(
                text = { FolderMenuItemText(folder) },
                onClick = MoveToFolderAction(vm, folder, moveMenu, selectedIds, selecting),
            )
        }
    }
}
