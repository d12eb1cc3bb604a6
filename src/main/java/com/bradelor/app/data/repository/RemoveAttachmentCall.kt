/*
 * Asks the API to delete one attachment of an entry, addressed by the entry's remoteId and the
 * attachment's path.
 */
package com.bradelor.app.data.repository

import com.bradelor.app.data.model.Attachment

/** 在云端删除一个附件。 */
class RemoveAttachmentCall(
    private val repository: HomeRepository,
    private val remoteId: String,
    private val removed: Attachment,
) {
    suspend operator fun invoke() {
        // A null path throws before any request is sent.
        repository.api.deleteAttachment(remoteId, removed.path!!)
    }
}
