/*
 * Deletes a folder and its whole subtree. It first gathers the folder and all descendant folder
 * ids from the local database, then asks the server to delete their remote counterparts. Only if
 * that server step succeeds, or has nothing to delete, does it remove local files, database rows
 * and the folder-id mappings. A server failure therefore leaves all local data untouched.
 */
package com.bradelor.app.data.repository

import com.bradelor.app.data.AppModules
import com.bradelor.app.data.SettingsStore
import com.bradelor.app.data.local.FolderEntity
import com.bradelor.app.data.local.LocalFiles
import com.bradelor.app.data.model.DeleteEntriesRequest
import com.bradelor.app.util.Resource

internal suspend fun HomeRepository.deleteFolderBody(id: String): Resource<Unit> {
    val dao = AppModules.db.entryDao()
    // Collect the folder and all of its descendants level by level
    val toDeleteIds = mutableListOf<String>()
    // Each pass adds the current level, then replaces it with that level's children until a level
    // has none; A→B→C yields [A, B, C].
    var frontier = listOf(id)
    while (frontier.isNotEmpty()) {
        toDeleteIds.addAll(frontier)
        val kids = mutableListOf<FolderEntity>()
        for (fid in frontier) kids.addAll(dao.childrenOf(fid))
        frontier = kids.map { it.id }
    }
    val settings = SettingsStore(AppModules.appContext)
    val folderMap = settings.folderMap()
    // Mapped folders are deleted remotely as folders; only entries of unmapped folders are sent by
    // their own remote ids, and entries lacking one are skipped.
    val remoteIds = toDeleteIds.mapNotNull { folderMap[it] }
    val entryRemoteIds = toDeleteIds.filter { folderMap[it] == null }
        .flatMap { dao.entriesInFolderNow(it) }
        .mapNotNull { it.remoteId }
    if (remoteIds.isNotEmpty() || entryRemoteIds.isNotEmpty()) {
        requireOnlineForDelete()?.let { return it }
        // all() stops at the first folder whose tolerant delete returns false.
        val folderOk = remoteIds.all { deleteRemoteFolderTolerant(it) }
        val entryOk = entryRemoteIds.isEmpty() || runCatching {
            api.deleteEntries(DeleteEntriesRequest(entryRemoteIds))
        }.isSuccess
        if (!folderOk || !entryOk) {
            return deleteFailed("删除失败：服务端未响应，目录未删除")
        }
    }
    // Files and attachments are removed before the rows that reference them.
    val allEntries = toDeleteIds.flatMap { dao.entriesInFolderNow(it) }
    allEntries.forEach { it.localPath?.let(LocalFiles::delete); deleteAttachmentFiles(it) }
    dao.deleteEntriesInFolders(toDeleteIds)
    dao.deleteFolders(toDeleteIds)
    // Mappings are cleared only after the rows, in both directions.
    toDeleteIds.forEach { folderMap.remove(it) }
    settings.setFolderMap(folderMap)
    val remote = settings.remoteFolderMap()
    remoteIds.forEach { remote.remove(it) }
    settings.setRemoteFolderMap(remote)
    return Resource.Success(Unit)
}
