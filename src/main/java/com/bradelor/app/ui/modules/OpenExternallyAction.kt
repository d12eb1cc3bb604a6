/*
 * Bundles the arguments for openExternally into a no-argument callback, so a UI element can
 * trigger opening the document in another app without holding those values itself.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.bradelor.app.data.model.Entry
import com.bradelor.app.util.FileHelper
import kotlinx.coroutines.CoroutineScope

internal class OpenExternallyAction(
    private val scope: CoroutineScope, private val path: State<String?>, private val fileHelper: FileHelper,
    private val mime: String, private val vm: DocViewerViewModel, private val entry: Entry,
    private val editSession: MutableState<ExternalEditSession?>
) : () -> Unit {
    /**
     * Each call forwards the same captured objects, and path is passed as the State holder rather
     * than its current value.
     */
    override fun invoke() = openExternally(scope, path, fileHelper, mime, vm, entry, editSession)
}
