package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

/** Saves the selection to the phone and leaves selection mode. */
internal class DownloadSelectedAction(
    private val vm: EntryListViewModel,
    private val selectedIds: MutableState<Set<String>>,
    private val selecting: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Passes the ids first. Clearing replaces the state value, so the set given to the download
     * stays as it was.
     */
    override fun invoke() {
        vm.downloadToPhone(selectedIds.value)
        selecting.value = false
        selectedIds.value = emptySet()
    }
}
