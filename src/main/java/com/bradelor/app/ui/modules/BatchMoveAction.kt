package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

/** The menu's first item (health only) — moves the selection with no target folder. */
internal class BatchMoveAction(
    private val vm: EntryListViewModel,
    private val moveMenu: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<String>>,
    private val selecting: MutableState<Boolean>,
) : () -> Unit {
    /**
     * A null target means no folder. The current set is passed before the state is replaced with
     * an empty one.
     */
    override fun invoke() {
        moveMenu.value = false
        vm.batchMove(selectedIds.value, null)
        selecting.value = false
        selectedIds.value = emptySet()
    }
}
