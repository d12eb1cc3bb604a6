/*
 * Forwards each attachment it receives to vm.removeAttachment, holding no state.
 */
package com.bradelor.app.ui.modules

import com.bradelor.app.data.model.Attachment

internal class RemoveAttachmentHandler(private val vm: CreateEntryViewModel) : (Attachment) -> Unit {
    override fun invoke(attachment: Attachment) {
        vm.removeAttachment(attachment)
    }
}
