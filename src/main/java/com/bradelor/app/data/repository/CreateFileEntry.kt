/*
 * Creates a local entry for one file under a fresh UUID. It saves the bytes, keeps the cleaned
 * metadata as JSON, inserts the row as unsynced and then schedules a push, turning any exception
 * into an error Resource.
 */
package com.bradelor.app.data.repository

import com.bradelor.app.data.AppModules
import com.bradelor.app.data.local.EntryEntity
import com.bradelor.app.data.local.LocalFiles
import com.bradelor.app.data.model.Entry
import com.bradelor.app.util.Resource
import java.util.UUID

/**
 * bytes 非空时写入本地文件；metadata 去掉空值并附上 tags 后存为 JSON。
 */
internal suspend fun HomeRepository.createFileEntryBody(
    bytes: ByteArray,
    type: String,
    ext: String,
    metadata: Map<String, Any?>,
    tags: List<String>,
    title: String,
    content: String?,
    originalName: String,
    folderId: String,
): Resource<Entry> = try {
    val id = UUID.randomUUID().toString()
    // Empty bytes skip the save, so the entry has a null localPath.
    val localPath = if (bytes.isNotEmpty()) LocalFiles.save(id, type, bytes, ext) else null
    // Drops null values and blank strings but keeps other values. For example, {"a":"", "b":0,
    // "c":null} keeps only "b".
    val metaMap = metadata.filterValues { it != null && (it !is String || it.isNotBlank()) }
        .toMutableMap()
    // A non-empty tag list replaces any "tags" key that came in the metadata.
    if (tags.isNotEmpty()) metaMap["tags"] = tags
    val e = EntryEntity(
        id = id, type = type,
        title = title.ifBlank { "未命名" },
        content = content?.ifBlank { null },
        localPath = localPath, originalName = originalName,
        folderId = folderId, createdAt = now(),
        metadataJson = if (metaMap.isEmpty()) null else gson.toJson(metaMap),
        synced = false,
    )
    AppModules.db.entryDao().insertEntry(e)
    // The push is scheduled only after the insert returns. An exception from the save or the
    // insert skips it.
    schedulePush()
    Resource.Success(toEntry(e))
} catch (ex: Exception) {
    Resource.Error(ex.localizedMessage ?: "保存失败")
}
