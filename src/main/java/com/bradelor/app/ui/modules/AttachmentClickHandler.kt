package com.bradelor.app.ui.modules

import com.bradelor.app.data.model.Attachment

/**
 * Click handler for one attachment; either callback receives the same position index.
 */
internal class AttachmentClickHandler(
    private val attachment: Attachment,
    private val onOpenImage: (Int) -> Unit,
    private val index: Int,
    private val onSelect: (Int) -> Unit,
) : (() -> Unit) {
    override fun invoke() {
        // Images go to onOpenImage, every other attachment is selected.
        if (attachment.isImage()) onOpenImage(index) else onSelect(index)
    }
}
