/*
 * Wraps openGallery as an (Int) -> Unit callback. It holds the scope, view model and gallery
 * state, so the UI only has to pass an attachment index.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.bradelor.app.data.model.Attachment
import kotlinx.coroutines.CoroutineScope

internal class DocViewerOpenGallery(
    private val scope: CoroutineScope,
    private val vm: DocViewerViewModel,
    private val atts: State<List<Attachment>>,
    private val galleryStart: MutableState<Int?>,
    private val gallery: MutableState<List<String>>
) : (Int) -> Unit {
    override operator fun invoke(i: Int) {
        openGallery(scope, vm, atts, galleryStart, gallery, i)
    }
}
