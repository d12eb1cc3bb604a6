package com.bradelor.app.data.repository

import com.bradelor.app.data.local.EntryEntity
import com.bradelor.app.data.sync.SyncProgress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/** 本地条目并发同步到服务端，逐条返回结果。 */
internal suspend fun CoroutineScope.collectSyncResults(
    all: List<EntryEntity>, sem: Semaphore, repository: HomeRepository,
    folderMap: Map<String, String>, cloudHashes: Map<String, Pair<String, String>>,
    onProgress: ((SyncProgress) -> Unit)?, done: AtomicInteger, total: Int,
    doneBytes: AtomicLong, totalBytes: Long,
): List<Pair<String?, Boolean>> = all.map { e ->
    async { repository.uploadEntry(sem, e, folderMap, cloudHashes, onProgress ?: NO_PUSH_PROGRESS, done, total, doneBytes, totalBytes) }
}.awaitAll()
