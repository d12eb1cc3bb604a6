/*
 * Builds a FolderStat per requested folder id from its newest entry of the given type, querying
 * the database on the IO dispatcher.
 */
package com.bradelor.app.data.repository

import com.bradelor.app.data.AppModules
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Per folder id, the newest entry's preview, date and doc type. */
internal suspend fun HomeRepository.folderStatsBody(
    type: String, folderIds: List<String>,
): Map<String, FolderStat> = withContext(Dispatchers.IO) {
    val dao = AppModules.db.entryDao()
    // The id "default" uses its own query, and every other id is queried by folder.
    folderIds.associateWith { fid ->
        val entry = if (fid == "default") dao.latestEntryDefault(type)
                    else dao.latestEntryInFolder(type, fid)
        if (entry == null) FolderStat() else {
            // Blank or unparseable metadata becomes null, so docType ends up null instead of
            // throwing.
            val meta: Map<String, Any?>? = entry.metadataJson
                ?.takeIf { it.isNotBlank() }
                ?.let { runCatching { gson.fromJson<Map<String, Any?>>(entry.metadataJson, FolderStatMetaToken().type) }.getOrNull() }
            // createdAt is cut to its first ten characters, and the fourth field is always null
            // here.
            FolderStat(
                entry.localPath ?: entry.remotePath,
                entry.createdAt.take(10),
                (meta?.get("docType") as? String)?.takeIf { it.isNotBlank() },
                null,
            )
        }
    }.toMutableMap()
}
