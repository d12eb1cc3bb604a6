package com.bradelor.app.data.repository

import com.bradelor.app.data.AppModules
import com.bradelor.app.data.model.MoveRequest
import com.bradelor.app.data.remote.ApiClient
import com.bradelor.app.util.Resource

suspend fun HomeRepository.moveEntries(ids: List<String>, folderId: String): Resource<Unit> {
        val dao = AppModules.db.entryDao()
        // The local database is updated first, whether or not a session exists.
        ids.forEach { dao.setEntryFolder(it, folderId) }
        // Without a session, the local move counts as success.
        if (!ApiClient.hasSession()) return Resource.Success(Unit)
        return safe {
            api.moveEntries(MoveRequest(ids, folderId))
        }
    }
