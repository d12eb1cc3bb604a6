package com.bradelor.app.data.repository

import com.bradelor.app.data.AppModules
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Per folder id, the newest entry's preview URI (local or remote), or null. */
suspend fun folderCovers(
    folderIds: List<String>, type: String,
): Map<String, String?> = withContext(Dispatchers.IO) {
    val dao = AppModules.db.entryDao()
    // The id "default" uses the default-folder query instead of a folder match; a local path wins
    // over a remote one.
    folderIds.associateWith { fid ->
        (if (fid == "default") dao.latestEntryDefault(type)
        else dao.latestEntryInFolder(type, fid))?.let { it.localPath ?: it.remotePath }
    }.toMutableMap()
}
