/*
 * Runs one coroutine per (name, response) head, each calling pullType on Dispatchers.IO inside the
 * caller's scope, and returns their results in the order of heads. All tasks share the same folder
 * maps, mutex, counters, first-error slot and progress callback, so their totals add up across
 * every type. An empty heads list gives an empty result; if any task throws, awaitAll rethrows
 * that exception.
 */
package com.bradelor.app.data.repository

import com.bradelor.app.data.remote.EntriesResponse
import com.bradelor.app.data.sync.SyncProgress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Mutex
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * 并发拉取各条目：每个 head 在 IO 调度器上各自 async，最后 awaitAll 按原顺序汇总结果。
 */
internal suspend fun HomeRepository.pullResults(
    scope: CoroutineScope,
    heads: List<Pair<String, EntriesResponse>>,
    remoteFolderMap: MutableMap<String, String>,
    folderMap: MutableMap<String, String>,
    folderMutex: Mutex,
    onDemand: Boolean,
    added: AtomicInteger,
    updated: AtomicInteger,
    failed: AtomicInteger,
    firstErr: AtomicReference<String?>,
    pulled: AtomicInteger,
    pulledBytes: AtomicLong,
    pullTotalBytes: AtomicLong,
    pullTotalCount: AtomicInteger,
    onProgress: (SyncProgress) -> Unit,
): List<HomeRepository.PullTypeResult> = heads.map { (name, response) ->
    scope.async(Dispatchers.IO) {
        // Each concurrent task gets the same objects, not copies, so the counters are atomic types
        // and folderMutex is passed along with the two mutable folder maps.
        pullType(name,
            response,
            remoteFolderMap,
            folderMap,
            folderMutex,
            onDemand,
            added,
            updated,
            failed,
            firstErr,
            pulled,
            pulledBytes,
            pullTotalBytes,
            pullTotalCount,
            onProgress)
    }
}.awaitAll()
