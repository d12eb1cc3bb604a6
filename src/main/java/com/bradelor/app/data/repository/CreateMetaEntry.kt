/*
 * Creates an entry with no file: it has a fresh UUID and null localPath and originalName. The
 * entry is inserted unsynced, a push is scheduled, and exceptions become an error Resource.
 */
package com.bradelor.app.data.repository

import com.bradelor.app.data.AppModules
import com.bradelor.app.data.local.EntryEntity
import com.bradelor.app.data.model.Entry
import com.bradelor.app.util.Resource
import java.util.UUID

// ------------------------------------------------------------------
// metadata-only entries: no local file and no remote name; the metadata
// map is stored as JSON (null when empty).
// ------------------------------------------------------------------
internal suspend fun HomeRepository.createMetaEntryBody(
    type: String,
    title: String,
    content: String?,
    metadata: Map<String, Any?>,
    folderId: String?,
): Resource<Entry> = try {
    val id = UUID.randomUUID().toString()
    // Unlike the file paths, content is stored even when blank. Metadata goes to gson without
    // filtering, so blank strings stay in the JSON.
    val e = EntryEntity(
        id = id, type = type,
        title = title.ifBlank { "未命名" },
        content = content,
        localPath = null, originalName = null,
        folderId = folderId, createdAt = now(),
        metadataJson = if (metadata.isEmpty()) null else gson.toJson(metadata),
        synced = false,
    )
    AppModules.db.entryDao().insertEntry(e)
    schedulePush()
    // The returned Entry is converted from the same entity that was inserted.
    Resource.Success(toEntry(e))
} catch (ex: Exception) {
    Resource.Error(ex.localizedMessage ?: "保存失败")
}
