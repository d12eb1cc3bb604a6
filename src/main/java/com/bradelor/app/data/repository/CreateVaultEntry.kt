/*
 * Builds a vault entry row with a fresh random id, stores it in the local database, then schedules
 * a push and returns it as an Entry; a failed insert returns an error early, before any push is
 * scheduled.
 */
package com.bradelor.app.data.repository

import com.bradelor.app.data.AppModules
import com.bradelor.app.data.local.EntryEntity
import com.bradelor.app.data.model.Entry
import com.bradelor.app.util.Resource
import java.util.UUID

/** Create a vault entry in [folderId] that keeps [blob] in its metadata under the "vault" key. */
internal suspend fun HomeRepository.createVaultEntryBody(blob: String, folderId: String?): Resource<Entry> {
    val entity = try {
        val id = UUID.randomUUID().toString()
        val e = EntryEntity(
            id, "vault", "", null,
            null, null, folderId,
            now(),
            gson.toJson(mapOf("vault" to blob)),
            false)
        AppModules.db.entryDao().insertEntry(e)
        e
    } catch (e: Exception) {
        return Resource.Error(e.localizedMessage ?: "保存失败")
    }
    return try {
        // This runs only after the insert succeeded, so a failure here still leaves the new row in
        // the database.
        schedulePush()
        Resource.Success(toEntry(entity))
    } catch (e: Exception) {
        Resource.Error(e.localizedMessage ?: "保存失败")
    }
}
