/*
 * Builds a batch-action row with move, select-all and delete buttons, spaced evenly across the
 * full width. All three buttons read the shared selectedIds state and are disabled while it is
 * empty. Move opens a dropdown whose MoveFolderMenuContent receives the same menu, selection and
 * folder states. Select all replaces the selection with ids fetched through the view model. Delete
 * only raises showBatchDelete.
 */
package com.bradelor.app.ui.modules

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.bradelor.app.data.repository.FolderList
import com.bradelor.app.util.Resource

// EntryListScreen 批量操作行。
internal class EntryListScreenRowContent(
    private val moveMenu: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<String>>,
    private val type: String,
    private val vm: EntryListViewModel,
    private val selecting: MutableState<Boolean>,
    private val foldersState: State<Resource<FolderList>>,
    private val showBatchDelete: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Wrapping the button and the DropdownMenu in one Box anchors the menu to the move
            // button's position.
            Box(contentAlignment = Alignment.TopStart) {
                TextButton(
                    onClick = { moveMenu.value = true },
                    enabled = selectedIds.value.isNotEmpty(),
                ) {
                    Text("移动")
                }
                // moveMenu drives expanded: the move button sets it to true, and dismissing the
                // menu sets it back to false.
                DropdownMenu(
                    expanded = moveMenu.value,
                    onDismissRequest = { moveMenu.value = false },
                ) {
                    MoveFolderMenuContent(
                        type = type,
                        vm = vm,
                        moveMenu = moveMenu,
                        selectedIds = selectedIds,
                        selecting = selecting,
                        foldersState = foldersState,
                    )
                }
            }
            // loadAllEntryIds returns ids through a callback. toSet drops duplicates, and the
            // result replaces the current selection rather than merging into it. Since the button
            // is disabled on an empty selection, at least one item must already be selected.
            TextButton(
                onClick = {
                    vm.loadAllEntryIds { allIds ->
                        selectedIds.value = allIds.toSet()
                    }
                },
                enabled = selectedIds.value.isNotEmpty(),
            ) {
                Text("全选")
            }
            // No deletion happens here; this click only flips showBatchDelete to true.
            TextButton(
                onClick = { showBatchDelete.value = true },
                enabled = selectedIds.value.isNotEmpty(),
            ) {
                // The error color marks delete as the destructive action.
                Text("删除", color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
