package com.bradelor.app.data.repository

import com.bradelor.app.data.AppModules
import com.bradelor.app.data.local.LocalFiles
import com.bradelor.app.data.model.DeleteEntriesRequest
import com.bradelor.app.util.Resource
import kotlinx.coroutines.flow.first

/** Delete every entry of [type] that sits in no folder. Entries known to the server are deleted
 *  there first; local rows only go once the server confirms. */
internal suspend fun HomeRepository.deleteDefaultFolderBody(type: String): Resource<Unit> {
    val dao = AppModules.db.entryDao()
    // Only rows with no folder; rows without a remoteId are never sent to the server.
    val local = dao.entriesByType(type).first().filter { it.folderId == null }
    val remoteIds = local.mapNotNull { it.remoteId }
    // If no row has a remoteId, local rows go without any connectivity check.
    if (remoteIds.isNotEmpty()) {
        // Require connectivity, then wipe from the server FIRST and only drop locals once it
        // confirms the delete.
        requireOnlineForDelete()?.let { return it }
        val r = safe { api.deleteEntries(DeleteEntriesRequest(remoteIds)) }
        if (r is Resource.Error)
            return deleteFailed("删除失败：${r.message}")
    }
    local.forEach { LocalFiles.delete(it.localPath); deleteAttachmentFiles(it) }
    dao.deleteDefaultEntries(type)
    return Resource.Success(Unit)
}
