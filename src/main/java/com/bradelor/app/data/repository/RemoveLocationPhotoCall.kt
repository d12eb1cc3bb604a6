/*
 * Makes the same API delete call as for attachments, with an extra "location" argument for the
 * photo kind.
 */
package com.bradelor.app.data.repository

import com.bradelor.app.data.model.Attachment

/** 在云端删除一张位置照片。 */
class RemoveLocationPhotoCall(
    private val repository: HomeRepository,
    private val remoteId: String,
    private val removed: Attachment,
) {
    suspend operator fun invoke() {
        // A null path throws before any request is sent.
        repository.api.deleteAttachment(remoteId, removed.path!!, "location")
    }
}
