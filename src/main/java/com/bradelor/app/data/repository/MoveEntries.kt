package com.bradelor.app.data.repository

import com.bradelor.app.data.AppModules
import com.bradelor.app.data.model.MoveRequest
import com.bradelor.app.data.remote.ApiClient
import com.bradelor.app.util.Resource

internal suspend fun HomeRepository.moveEntriesBody(ids: List<String>, folderId: String?): Resource<Unit> {
        val dao = AppModules.db.entryDao()
        // The local database is updated first, whether or not a session exists.
        ids.forEach { dao.setEntryFolder(it, folderId) }
        // The server knows entries and folders by its own ids; entries not uploaded yet move
        // with their next push.
        val remoteIds = ids.mapNotNull { dao.getEntry(it)?.remoteId }
        // Without a session, the local move counts as success.
        if (!ApiClient.hasSession() || remoteIds.isEmpty()) return Resource.Success(Unit)
        val remoteFolder = folderId?.let { fid -> dao.getFolder(fid)?.let { ensureRemoteFolderFor(it.type, fid) } }
        if (folderId != null && remoteFolder == null) return Resource.Error("目录尚未同步到服务器")
        return safe {
            api.moveEntries(MoveRequest(remoteIds, remoteFolder)); Unit
        }
    }
