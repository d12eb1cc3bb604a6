/*
 * Draws four buttons that act on the shared sub-folder selection, and every button is disabled
 * while nothing is selected. Rename hands the single selected folder to the rename state and ends
 * selection mode. All toggles between every folder and none. Delete and Share only raise dialog
 * flags for other code to act on.
 */
package com.bradelor.app.ui.modules

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bradelor.app.data.model.Folder

/**
 * The action row for selected sub-folders: Rename (single selection only),
 * All, Delete and Share.
 */
@Composable
internal fun EntryListSubFoldersRow(
    subs: List<Folder>,
    subSelectedIds: MutableState<Set<String>>,
    subRenameTarget: MutableState<Folder?>,
    subFolderName: MutableState<String>,
    subSelecting: MutableState<Boolean>,
    vm: EntryListViewModel,
    showSubBatchDelete: MutableState<Boolean>,
    connected: Boolean,
    showSubShareDialog: MutableState<Boolean>,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This result is only meaningful when exactly one id is selected. With more, it is just
        // the first match in list order, which is why Rename also checks the size.
        val singleSub = subs.firstOrNull { it.id in subSelectedIds.value }
        // Prefills the name field with the folder's current name, or an empty string, then clears
        // the selection so the rename flow takes over.
        TextButton(
            onClick = {
                subRenameTarget.value = singleSub
                subFolderName.value = singleSub?.name ?: ""
                subSelecting.value = false
                subSelectedIds.value = emptySet()
            },
            enabled = subSelectedIds.value.size == 1 && singleSub != null,
        ) { Text("Rename") }
        // Toggles by count: with 3 sub-folders all selected, it clears the selection; with 2 of 3
        // selected, it selects all 3.
        TextButton(onClick = {
            subSelectedIds.value = if (subSelectedIds.value.size == subs.size) emptySet()
            else subs.map { it.id }.toSet()
        }, enabled = subSelectedIds.value.isNotEmpty()) { Text("All") }
        TextButton(onClick = { showSubBatchDelete.value = true }, enabled = subSelectedIds.value.isNotEmpty()) {
            Text("Delete")
        }
        // Does nothing while offline, even though the button stays enabled.
        TextButton(
            onClick = {
                if (connected) showSubShareDialog.value = true
            },
            enabled = subSelectedIds.value.isNotEmpty(),
        ) { Text("Share") }
    }
}
