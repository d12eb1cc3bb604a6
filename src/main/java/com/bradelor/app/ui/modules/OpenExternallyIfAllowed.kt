/*
 * Works like the unconditional open callback, but gated by a flag that is fixed when the object is
 * built, so whether it acts never changes over the object's life.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.bradelor.app.data.model.Entry
import com.bradelor.app.util.FileHelper
import kotlinx.coroutines.CoroutineScope

internal class OpenExternallyIfAllowed(
    private val canExternalEdit: Boolean, private val scope: CoroutineScope,
    private val path: State<String?>, private val fileHelper: FileHelper, private val mime: String,
    private val vm: DocViewerViewModel, private val entry: Entry,
    private val editSession: MutableState<ExternalEditSession?>
) : () -> Unit {
    override fun invoke() {
        // When canExternalEdit is false, the call does nothing and shows no feedback.
        if (canExternalEdit) openExternally(scope, path, fileHelper, mime, vm, entry, editSession)
    }
}
