/*
 * Acts as the URI-list callback the file browser calls: it closes the browser through the shared
 * Compose flag, then passes the URIs, folder and result callback to runImport in a coroutine of
 * the given scope.
 */
package com.bradelor.app.ui.import_

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.bradelor.app.data.repository.HomeRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Callback for the file browser: hides the browser, then imports if non-empty. */
internal class FileBrowserResultHandler(
    private val scope: CoroutineScope,
    private val showFileBrowser: MutableState<Boolean>,
    private val repo: HomeRepository,
    private val folderId: String,
    private val onResult: (Int, Int, String?) -> Unit,
) : (List<Uri>) -> Unit {
    override fun invoke(uris: List<Uri>) {
        // The flag is cleared before the empty check, so a selection with no files still closes
        // the browser.
        showFileBrowser.value = false
        if (uris.isNotEmpty()) {
            scope.launch {
                runImport(repo, folderId, onResult, uris)
            }
        }
    }
}
