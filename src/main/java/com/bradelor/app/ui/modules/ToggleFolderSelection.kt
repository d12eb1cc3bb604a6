/*
 * Flips one folder's membership in the selected id set: with {a, b}, folder b gives {a} and folder
 * c gives {a, b, c}.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

import com.bradelor.app.data.model.Folder

class ToggleFolderSelection(
    private val folder: Folder,
    private val selectedIds: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        selectedIds.value = if (folder.id in selectedIds.value) selectedIds.value - folder.id else selectedIds.value + folder.id
    }
}
