package com.bradelor.app.ui.picker

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File

private class FileClickAction(
    private val file: File,
    private val searching: Boolean,
    private val selected: SnapshotStateList<File>,
    private val isSelected: Boolean,
    private val currentDir: MutableState<File>
) : () -> Unit {
    override fun invoke() {
        // While searching, directories are toggled like files instead of opened. isSelected is fixed
        // when this object is built, so it reflects that composition.
        if (file.isDirectory && !searching) {
            currentDir.value = file
            selected.clear()
        } else if (isSelected) {
            selected.remove(file)
        } else {
            selected.add(file)
        }
    }
}
