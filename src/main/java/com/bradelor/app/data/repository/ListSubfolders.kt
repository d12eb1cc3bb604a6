/*
 * Builds one level of a type's folder tree from the local database and gives each folder an entry
 * count that includes every entry in its descendants. Raw per-folder counts are rolled up by
 * walking each counted folder's parent chain, and the whole type's folder list supplies that
 * chain.
 */
package com.bradelor.app.data.repository

import com.bradelor.app.data.AppModules
import com.bradelor.app.data.local.FolderEntity
import com.bradelor.app.data.model.Folder
import com.bradelor.app.util.Resource
import kotlinx.coroutines.flow.first

/** 把每个目录的条目数累加到它的各级祖先目录上（带环保护）。 */
internal fun recursiveFolderCounts(folders: List<FolderEntity>, counts: Map<String, Int>): Map<String, Int> {
    val parentOf = folders.associate { it.id to it.parentId }
    val out = HashMap<String, Int>()
    for ((id, n) in counts) {
        val seen = HashSet<String>()
        var cur: String? = id
        // The seen set stops the walk if parents form a cycle; for example, counts {c:2} with
        // c→b→a add 2 to c, b and a.
        while (cur != null && seen.add(cur)) {
            out[cur] = (out[cur] ?: 0) + n
            cur = parentOf[cur]
        }
    }
    return out
}

internal suspend fun HomeRepository.listSubfoldersBody(
        type: String,
        parentId: String?
    ): Resource<FolderList> {
        val dao = AppModules.db.entryDao()
        val nodes = when (parentId) {
            // A null parentId lists the top-level folders instead of one folder's children.
            null -> dao.rootFolders(type).first()
            else -> dao.subfolders(type, parentId).first()
        }
        val allFolders = dao.folders(type).first()
        val rawCounts = dao.folderCounts(type).associate { it.folderId to it.cnt }
        // Roll descendants' counts up into each of their ancestor folders.
        val rolled = recursiveFolderCounts(allFolders, rawCounts)
        return Resource.Success(
            FolderList(
                nodes.map {
                    // Folders with no entries anywhere beneath them get a count of 0.
                    Folder(it.id, it.name, it.parentId, rolled[it.id] ?: 0)
                },
                0,
                0,
            ),
        )
    }
