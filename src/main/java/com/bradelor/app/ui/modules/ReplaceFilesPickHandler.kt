/*
 * Handles a file-picker result. It closes the replace-files picker, then starts replacePicked with
 * the first picked uri on the given scope.
 */
package com.bradelor.app.ui.modules

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.bradelor.app.util.FileHelper
import kotlinx.coroutines.CoroutineScope

internal class ReplaceFilesPickHandler(
    private val showReplaceFiles: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val viewModel: DocViewerViewModel,
    private val fileHelper: FileHelper,
) : ((List<Uri>) -> Unit) {
    override fun invoke(uris: List<Uri>) {
        // The flag is cleared before the empty check, so a cancelled pick still hides the picker.
        showReplaceFiles.value = false
        // Only the first picked file is used.
        uris.firstOrNull()?.let { uri -> replacePicked(scope, viewModel, fileHelper, uri) }
    }
}
