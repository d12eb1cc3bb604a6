package com.bradelor.app.data.repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** 逐类型并发修复远端文件夹父链。 */
internal suspend fun CoroutineScope.repairAllFolders(
    repository: HomeRepository, folderMap: Map<String, String>,
): List<Map<String, String>?> =
    listOf("doc", "item", "health", "diary", "vault").map { t -> async(Dispatchers.IO) { repairParentsOrNull(repository, t, folderMap) } }.awaitAll()
