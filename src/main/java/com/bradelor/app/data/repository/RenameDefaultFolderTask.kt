/*
 * Stores a local display name for a default folder, keyed by type. Blank names are rejected, and
 * nothing is pushed afterwards, unlike a regular folder rename.
 */
package com.bradelor.app.data.repository

import com.bradelor.app.data.AppModules
import com.bradelor.app.util.Resource

/** 重命名默认文件夹——按 type 记一份本地覆盖名，不经 API。 */
class RenameDefaultFolderTask(private val name: String, private val type: String) {
    suspend operator fun invoke(): Resource<Unit> {
        if (name.isBlank()) return Resource.Error("名称不能为空")
        AppModules.settings.setDefaultFolderName(type, name)
        return Resource.Success(Unit)
    }
}
