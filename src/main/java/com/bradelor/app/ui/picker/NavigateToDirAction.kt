/*
 * Called with a directory, this replaces currentDir's value and then clears selected, both of
 * which are Compose snapshot state.
 */
package com.bradelor.app.ui.picker

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File

/** 进入目录并清空已选。 */
private class NavigateToDirAction(
    private val selected: SnapshotStateList<File>,
    private val currentDir: MutableState<File>
) : (File) -> Unit {
    override fun invoke(dir: File) {
        currentDir.value = dir
        // Because the selection is cleared here, no file chosen in the previous directory is still
        // selected afterwards.
        selected.clear()
    }
}
