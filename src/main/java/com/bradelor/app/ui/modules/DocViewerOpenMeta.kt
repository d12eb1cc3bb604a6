/*
 * A click handler that copies the entry's title and content into the editor's state, using blanks
 * when the entry or a field is null, and then opens the meta editor.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState
import com.bradelor.app.data.model.Entry

internal class DocViewerOpenMeta(
    private val entry: Entry?,
    private val titleState: MutableState<String>,
    private val descState: MutableState<String>,
    private val showMetaState: MutableState<Boolean>
) : () -> Unit {
    override operator fun invoke() {
        titleState.value = entry?.title ?: ""
        descState.value = entry?.content ?: ""
        showMetaState.value = true
    }
}
