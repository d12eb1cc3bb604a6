/*
 * Downloads the subfolders whose ids are in the current selection, then leaves selection mode and
 * empties the selection.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState
import com.bradelor.app.data.model.Folder

internal class DownloadSelectedFolders(
    private val vm: EntryListViewModel,
    private val subs: List<Folder>,
    private val subSelectedIds: MutableState<Set<String>>,
    private val subSelecting: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Selected ids with no matching folder in subs are dropped, and the list keeps the order
        // of subs.
        vm.downloadFolders(subs.filter { subSelectedIds.value.contains(it.id) })
        subSelecting.value = false
        subSelectedIds.value = emptySet()
    }
}
