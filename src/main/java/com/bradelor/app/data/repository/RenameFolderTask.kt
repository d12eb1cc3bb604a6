/*
 * Loads the folder row by id, saves a copy with the new name, then calls
 * repository.schedulePush(). An unknown id returns an error before any write or push.
 */
package com.bradelor.app.data.repository

import com.bradelor.app.data.AppModules
import com.bradelor.app.util.Resource

/** 重命名本地目录，然后安排一次推送。 */
class RenameFolderTask(private val id: String, private val name: String, private val repository: HomeRepository) {
    suspend operator fun invoke(): Resource<Unit> {
        val dao = AppModules.db.entryDao()
        val f = dao.getFolder(id) ?: return Resource.Error("目录不存在")
        dao.updateFolder(f.copy(name = name))
        repository.schedulePush()
        return Resource.Success(Unit)
    }
}
