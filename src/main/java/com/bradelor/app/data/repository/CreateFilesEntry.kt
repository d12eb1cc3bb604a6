/*
 * Creates one entry that holds several attachments under an id the caller supplies. Metadata is
 * cleaned as in the single-file path before the attachments are merged into its JSON, then the row
 * is inserted unsynced and a push is scheduled.
 */
package com.bradelor.app.data.repository

import com.bradelor.app.data.AppModules
import com.bradelor.app.data.local.EntryEntity
import com.bradelor.app.data.model.Attachment
import com.bradelor.app.data.model.Entry
import com.bradelor.app.util.Resource

// ------------------------------------------------------------------
// 多附件条目：第一个附件的本地路径和名称写入实体，
// 全部附件通过 metaJsonWithAttachments 合并进元数据 JSON。
// ------------------------------------------------------------------
internal suspend fun HomeRepository.createFilesEntryBody(
    type: String,
    title: String,
    folderId: String?,
    attachments: List<Attachment>,
    content: String?,
    metadata: Map<String, Any?>,
    id: String,
): Resource<Entry> = try {
    val metaMap = metadata.filterValues { it != null && (it !is String || it.isNotBlank()) }
        .toMutableMap()
    // With an empty attachments list both localPath and originalName stay null.
    val firstLocal = attachments.firstOrNull()?.local
    val firstName = attachments.firstOrNull()?.name
    // When every metadata value is filtered out, the merge receives null instead of a JSON object.
    val metaJson = metaJsonWithAttachments(
        if (metaMap.isEmpty()) null else gson.toJson(metaMap),
        attachments
    )
    // Unlike the single-file path, folderId may be null here.
    val e = EntryEntity(
        id = id, type = type,
        title = title.ifBlank { "未命名" },
        content = content?.ifBlank { null },
        localPath = firstLocal, originalName = firstName,
        folderId = folderId, createdAt = now(),
        metadataJson = metaJson,
        synced = false,
    )
    AppModules.db.entryDao().insertEntry(e)
    schedulePush()
    Resource.Success(toEntry(e))
} catch (ex: Exception) {
    // An exception from the merge, the insert or the scheduling returns this error, and no partial
    // result is reported.
    Resource.Error(ex.localizedMessage ?: "保存失败")
}
