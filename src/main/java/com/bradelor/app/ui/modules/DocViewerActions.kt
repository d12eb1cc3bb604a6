/*
 * Builds the doc viewer's top-bar actions: a body edit toggle, shown only when editing is allowed,
 * and a button that opens the title and note editor. Each click handler is a small callable class
 * that changes the MutableState holders passed in here.
 */
package com.bradelor.app.ui.modules

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.bradelor.app.data.model.Entry

@Composable
internal fun RowScope.DocViewerActions(
    canEditBody: Boolean,
    editingBody: MutableState<Boolean>,
    vm: DocViewerViewModel,
    body: MutableState<String>,
    entry: Entry?,
    titleState: MutableState<String>,
    descState: MutableState<String>,
    showMetaState: MutableState<Boolean>,
) {
    // When body editing is not allowed, neither body button appears. The meta button below is
    // shown in every case.
    if (canEditBody) {
        if (editingBody.value) {
            IconButton(
                onClick = DocViewerSaveBody(vm, body, editingBody)
            ) { Icon(Icons.Default.Check, "保存正文") }
        } else {
            // Remembered per editingBody holder, so the same callable is reused across
            // recompositions.
            IconButton(onClick = remember(editingBody) { DocViewerStartEditing(editingBody) }) {
                Icon(Icons.Default.Edit, "编辑正文")
            }
        }
    }
    IconButton(
        onClick = DocViewerOpenMeta(
            entry = entry,
            titleState = titleState,
            descState = descState,
            showMetaState = showMetaState,
        )
    ) { Icon(Icons.Default.Tune, "标题与备注") }
}
