package com.bradelor.app.data.repository

import com.bradelor.app.data.AppModules
import com.bradelor.app.data.local.LocalFiles
import kotlinx.coroutines.flow.first

/**
 * Removes the local vault entries, their files and folders, then unlinks them from both id maps.
 * It makes no server call.
 */
internal suspend fun dropLocalVaultMirror() {
    val dao = AppModules.db.entryDao()
    val settings = AppModules.settings

    // 1. The local vault entries and folders themselves.
    val vaultEntries = dao.entriesByType("vault").first()
    // first() takes one snapshot of each flow, so later changes are not seen here.
    val vaultFolders = dao.folders("vault").first()
    // Also delete the local files the vault entries point to.
    vaultEntries.forEach { it.localPath?.let { path -> LocalFiles.delete(path) } }
    // The guards skip the DAO calls when there is nothing to delete.
    if (vaultEntries.isNotEmpty()) dao.deleteEntries(vaultEntries.map { it.id })
    if (vaultFolders.isNotEmpty()) dao.deleteFolders(vaultFolders.map { it.id })

    // 2. The id maps that link them to the server.
    val vaultFolderIds = vaultFolders.map { it.id }.toSet()
    val folderMap = settings.folderMap()
    // Look up the server folder ids BEFORE pruning: a `folderMap` value is the
    // server folder id each vault folder maps to, and `remoteFolderMap` is
    // keyed by those.
    val vaultServerFolderIds = vaultFolderIds
        .mapNotNull { folderMap[it] }
        .toSet()

    // Removing keys through the keys view also removes their entries from the map, which is then
    // saved back.
    folderMap.keys.retainAll { it !in vaultFolderIds }
    settings.setFolderMap(folderMap)
    val remoteFolderMap = settings.remoteFolderMap()
    remoteFolderMap.keys.retainAll { it !in vaultServerFolderIds }
    settings.setRemoteFolderMap(remoteFolderMap)
}
