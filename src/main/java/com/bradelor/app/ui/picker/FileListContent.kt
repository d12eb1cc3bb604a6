/*
 * Builds the rows of a lazy file list as a function applied to a LazyListScope. The caller passes
 * the root, the search flag, the entries to show, and shared Compose state for the current
 * directory and the selection. Row clicks write back into that state, and the caller supplies
 * entries for the new directory.
 */
package com.bradelor.app.ui.picker

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import java.util.Date

internal class FileListContent(
    private val root: File,
    private val searching: Boolean,
    private val entries: List<File>,
    private val currentDir: MutableState<File>,
    private val selected: SnapshotStateList<File>,
) : (LazyListScope) -> Unit {

    override fun invoke(scope: LazyListScope) {
        // Search results are not tied to one folder, so the parent row appears only when browsing
        // below the root.
        if (currentDir.value != root && !searching) {
            scope.item {
                ParentDirRow(root, selected, currentDir)
            }
        }
        // Absolute paths serve as keys, so entries must not repeat a file.
        scope.items(
            entries,
            key = { it.absolutePath },
        ) { f ->
            val (icon, iconColor) = iconFor(f)
            val isSelected = selected.contains(f)
            val subtitle = if (searching) {
                // A file outside the current directory has no relative path and falls back to its
                // absolute path; for example, /a/b/c.txt under /a shows b/c.txt.
                val relative = runCatching { f.relativeToOrNull(currentDir.value)?.path }.getOrNull()
                "${relative ?: f.absolutePath} · ${humanSize(f.length())}"
            } else if (f.isDirectory) {
                // listFiles returns null for an unreadable directory, which is shown as 0.
                val count = f.listFiles()?.size ?: 0
                "$count 项"
            } else {
                "${humanSize(f.length())} · ${DATE_FMT.format(Date(f.lastModified()))}"
            }
            FileRow(
                name = f.name,
                subtitle = subtitle,
                icon = icon,
                iconColor = iconColor,
                isDirectory = f.isDirectory,
                selected = isSelected,
                onClick = {
                    // Outside of a search, directories are opened; everything else toggles selection
                    if (f.isDirectory && !searching) {
                        currentDir.value = f
                        // Entering a directory drops the previous directory's picks.
                        selected.clear()
                    } else if (isSelected) {
                        selected.remove(f)
                    } else {
                        selected.add(f)
                    }
                },
                imageFile = if (!f.isDirectory && ext(f) in IMAGE_EXTS) f else null,
            )
        }
    }
}
