package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

import com.bradelor.app.data.model.Entry

/** Enter selection mode with that row pre-selected. */
internal fun selectEntryAction(entry: Entry, selecting: MutableState<Boolean>,
    selectedIds: MutableState<Set<String>>): () -> Unit =
    { selecting.value = true; selectedIds.value = selectedIds.value + entry.id }
