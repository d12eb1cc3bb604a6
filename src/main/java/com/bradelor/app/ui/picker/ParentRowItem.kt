/*
 * Renders the ".." row of a file list. Tapping it moves currentDir one level up and empties the
 * selection.
 */
package com.bradelor.app.ui.picker

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import java.io.File

internal class ParentRowItem(
    private val root: File,
    private val selected: SnapshotStateList<File>,
    private val currentDir: MutableState<File>
) : @Composable (LazyItemScope) -> Unit {
    /**
     * When currentDir has no parent, as at the filesystem root, it falls back to root. The lambda
     * is built once per instance, so every call to invoke passes FileRow the same onClick.
     */
    private val upClick: () -> Unit = {
        currentDir.value = currentDir.value.parentFile ?: root
        selected.clear()
    }

    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The row is always drawn unselected, and tapping it never adds it to selected.
        FileRow(
            name = "..",
            subtitle = "上一级",
            icon = Icons.Filled.Folder,
            iconColor = Color(0xFF94A3B8),
            isDirectory = true,
            selected = false,
            onClick = upClick
        )
    }
}
