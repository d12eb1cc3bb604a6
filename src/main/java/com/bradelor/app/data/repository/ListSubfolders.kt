package com.bradelor.app.data.repository

import com.bradelor.app.data.AppModules
import com.bradelor.app.data.model.Folder
import com.bradelor.app.util.Resource
import kotlinx.coroutines.flow.first

suspend fun HomeRepository.listSubfolders(
        parentId: String?,
        type: String
    ): Resource.Success<FolderList> {
        val dao = AppModules.db.entryDao()
        // A null parentId selects the top-level folders of this type.
        val nodes = when (parentId) {
            null -> dao.rootFolders(type).first()
            else -> dao.subfolders(type, parentId).first()
        }
        // All folders are loaded, not only nodes, so deeper descendants' counts can roll up.
        val allFolders = dao.folders(type).first()
        val rawCounts = dao.folderCounts(type).associate { it.folderId to it.cnt }
        // Roll descendants' counts up into each of their ancestor folders.
        val rolled = recursiveFolderCounts(allFolders, rawCounts)
        return Resource.Success(
            FolderList(
                nodes.map {
                    // Folders missing from the rolled map show zero.
                    Folder(it.id, it.name, it.parentId, rolled[it.id] ?: 0)
                },
                0,
                0,
            ),
        )
    }
