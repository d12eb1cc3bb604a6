/*
 * Deletes a visit entry by id: an entry with a remote id is deleted on the server first, then its
 * local file, attachment files and database row are removed. A failed remote step therefore leaves
 * local data untouched.
 */
package com.bradelor.app.data.repository

import com.bradelor.app.data.AppModules
import com.bradelor.app.data.local.LocalFiles
import com.bradelor.app.data.model.DeleteEntriesRequest
import com.bradelor.app.util.Resource
import kotlinx.coroutines.CoroutineScope

internal suspend fun HomeRepository.deleteVisitEntryBody(
    scope: CoroutineScope,
    id: String
): Resource<Unit> {
    val dao = AppModules.db.entryDao()
    // A missing entry counts as already deleted and returns success.
    val entry = dao.getEntry(id) ?: return Resource.Success(Unit)
    val remoteId = entry.remoteId
    if (remoteId != null) {
        requireOnlineForDelete()?.let { return it }
        val r = safe { api.deleteEntries(DeleteEntriesRequest(listOf(remoteId))) }
        if (r is Resource.Error) return deleteFailed("删除失败：${r.message}")
    }
    // A failure deleting the local file is ignored so the row is still removed.
    runCatching { LocalFiles.delete(entry.localPath) }
    deleteAttachmentFiles(entry)
    dao.deleteEntry(id)
    return Resource.Success(Unit)
}
