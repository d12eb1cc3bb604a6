package com.bradelor.app.data.repository

import com.bradelor.app.data.AppModules
import com.bradelor.app.data.local.LocalFiles
import com.bradelor.app.data.model.DeleteEntriesRequest
import com.bradelor.app.util.Resource

/** Delete an entry, confirming with the server before dropping local data. */
internal suspend fun HomeRepository.deleteEntryBody(id: String): Resource<Unit> {
    val dao = AppModules.db.entryDao()
    val e = dao.getEntry(id) ?: return Resource.Error("条目不存在")
    val remote = e.remoteId
    // Entries never synced skip the server and are removed even offline.
    if (remote != null) {
        // Drop locals only after the server confirms the delete.
        requireOnlineForDelete()?.let { return it }
        val r = safe { api.deleteEntries(DeleteEntriesRequest(listOf(remote))) }
        if (r is Resource.Error)
            return deleteFailed("删除失败：${r.message}")
    }
    // Files go before the row, so a throw here leaves the row and its paths in place.
    LocalFiles.delete(e.localPath)
    deleteAttachmentFiles(e)
    dao.deleteEntry(id)
    return Resource.Success(Unit)
}
