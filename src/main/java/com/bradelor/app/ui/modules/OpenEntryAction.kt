package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

import com.bradelor.app.data.model.Entry
import com.bradelor.app.util.FileHelper

import kotlinx.coroutines.CoroutineScope

/** Open a tapped entry — view for a doc, edit for anything else. In
 *  selection mode a plain tap toggles instead. */
internal fun openEntryAction(entry: Entry, isDevice: Boolean,
    onView: (String) -> Unit, onEdit: (type: String, id: String) -> Unit,
    selecting: MutableState<Boolean>, selectedIds: MutableState<Set<String>>,
    scope: CoroutineScope, fileHelper: FileHelper, vm: EntryListViewModel): () -> Unit {
    return {
        when {
            // Selection mode is checked first, so no tap opens anything while selecting. Device
            // rows are neither toggled nor opened then.
            selecting.value -> if (!isDevice) {
                selectedIds.value = if (entry.id in selectedIds.value)
                    selectedIds.value - entry.id else selectedIds.value + entry.id
            }
            // Device rows open the file itself.
            isDevice -> openEntryFile(scope, fileHelper, vm, entry)
            // Only type "doc" goes to the viewer. Every other type goes to the editor.
            entry.type == "doc" -> onView(entry.id)
            else -> onEdit(entry.type, entry.id)
        }
    }
}
