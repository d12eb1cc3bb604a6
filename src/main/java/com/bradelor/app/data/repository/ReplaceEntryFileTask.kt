/*
 * Uploads new bytes to replace an entry's remote file, then updates the entry's first local
 * attachment from the server reply and marks the entry synced. It returns early with no local
 * change when cur has no remoteId or the reply carries no entry.
 */
package com.bradelor.app.data.repository

import com.bradelor.app.data.local.EntryEntity
import com.bradelor.app.data.local.LocalDao
import com.bradelor.app.data.model.Attachment
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/** 上传新文件替换条目的远端文件，再更新本地第一个附件并标记为已同步。 */
class ReplaceEntryFileTask(
    private val repository: HomeRepository,
    private val cur: EntryEntity,
    private val ext: String,
    private val bytes: ByteArray,
    private val dao: LocalDao,
    private val newPath: String,
) {
    suspend operator fun invoke() {
        val e = repository.api.replaceFile(cur.remoteId ?: return, cur.type, null, ext, null, null,
            bytes.toRequestBody("application/octet-stream".toMediaType())).entry ?: return
        // The row is re-read by id rather than taken from cur, so the metadata being rewritten is
        // the stored one.
        val local = dao.getEntry(cur.id)
        if (local != null) {
            val atts: MutableList<Attachment> = repository.toEntry(local).attachments.toMutableList()
            if (atts.isNotEmpty()) {
                // Server values win only when usable: a blank originalPath keeps the old path, a
                // blank ext keeps the old ext, and a missing or non-String thumb keeps the old
                // thumb. Size always comes from the uploaded bytes.
                atts[0] = atts[0].copy(
                    path = e.originalPath.orEmpty().ifBlank { atts[0].path },
                    size = bytes.size.toLong(),
                    ext = ext.ifBlank { atts[0].ext },
                    thumb = e.metadata?.get("thumb") as? String ?: atts[0].thumb,
                    local = newPath)
                dao.updateEntry(local.copy(metadataJson = repository.metaJsonWithAttachments(local.metadataJson, atts)))
            }
        }
        // This runs even when the local row was missing or had no attachments.
        dao.markSynced(cur.id, e.id, e.originalPath)
    }
}
