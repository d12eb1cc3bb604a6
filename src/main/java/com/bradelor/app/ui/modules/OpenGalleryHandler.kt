/*
 * Adapts a per-attachment callback into an openGallery call with the shared attachments and
 * gallery states.
 */
package com.bradelor.app.ui.modules

import com.bradelor.app.data.model.Attachment

internal class OpenGalleryHandler(
    private val attachments: androidx.compose.runtime.State<List<Attachment>>,
    private val gallery: androidx.compose.runtime.MutableState<Pair<List<String>, Int>?>
) : (Attachment) -> Unit {
    override fun invoke(attachment: Attachment) {
        openGallery(attachments, gallery, attachment)
    }
}
