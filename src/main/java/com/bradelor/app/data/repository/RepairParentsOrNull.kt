/*
 * Runs repairRemoteFolderParents for one type on a mutable copy of folderMap, turning any thrown
 * failure into null.
 */
package com.bradelor.app.data.repository

/** 修复某一类型的远端文件夹父链，失败时返回 null。 */
internal suspend fun repairParentsOrNull(
    repository: HomeRepository, t: String, folderMap: Map<String, String>,
): MutableMap<String, String>? = runCatching {
    repository.repairRemoteFolderParents(t, folderMap.toMutableMap())
}.getOrNull()
