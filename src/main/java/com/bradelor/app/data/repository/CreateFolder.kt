/*
 * Inserts a new folder with a random UUID, schedules a push and returns the folder model built
 * from the same values.
 */
package com.bradelor.app.data.repository

import com.bradelor.app.data.AppModules
import com.bradelor.app.data.local.FolderEntity
import com.bradelor.app.data.model.Folder
import com.bradelor.app.util.Resource
import java.util.UUID

internal suspend fun HomeRepository.createFolderBody(type: String, name: String, parentId: String?): Resource<Folder> {
    val f = FolderEntity(UUID.randomUUID().toString(), name, type, parentId, now())
    // There is no try/catch here, so a failing insert throws to the caller instead of returning
    // Resource.Error.
    AppModules.db.entryDao().insertFolder(f)
    schedulePush()
    return Resource.Success(Folder(f.id, f.name, f.parentId, 0))
}
