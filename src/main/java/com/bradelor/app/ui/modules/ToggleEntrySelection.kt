package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

import com.bradelor.app.data.model.Entry

/** Toggle one entry in/out of the multi-select set. */
internal fun toggleEntrySelection(entry: Entry, selectedIds: MutableState<Set<String>>): (Boolean) -> Unit =
    { now -> selectedIds.value = if (now) selectedIds.value + entry.id else selectedIds.value - entry.id }
