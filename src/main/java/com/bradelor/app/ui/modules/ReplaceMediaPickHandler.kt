/*
 * Handles a media-picker result for replacing content, sharing replacePicked with the file-picker
 * path.
 */
package com.bradelor.app.ui.modules

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.bradelor.app.util.FileHelper
import kotlinx.coroutines.CoroutineScope

/** Closes the media picker and hands the first picked uri to replacePicked. */
internal class ReplaceMediaPickHandler(
    private val showReplaceMedia: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val viewModel: DocViewerViewModel,
    private val fileHelper: FileHelper,
) : ((List<Uri>) -> Unit) {
    override fun invoke(uris: List<Uri>) {
        // Cleared first, so an empty selection still closes the picker and nothing is replaced.
        showReplaceMedia.value = false
        uris.firstOrNull()?.let { uri -> replacePicked(scope, viewModel, fileHelper, uri) }
    }
}
