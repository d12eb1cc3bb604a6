package com.bradelor.app.data.repository

import com.bradelor.app.data.remote.EntriesResponse
import com.bradelor.app.data.sync.SyncProgress

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.sync.Mutex

/**
 * Forwards every argument unchanged to pullOneType. The atomic counters and totals are shared
 * objects, so whatever pullOneType adds is seen by the caller and by every other type given the
 * same instances.
 */
internal suspend fun HomeRepository.pullTypeResult(
    type: String, head: EntriesResponse, remoteFolderMap: MutableMap<String, String>, folderMap: MutableMap<String, String>,
    folderMutex: Mutex, onDemand: Boolean,
    addedA: AtomicInteger, updatedA: AtomicInteger, failedA: AtomicInteger,
    firstErrA: AtomicReference<String?>, pulled: AtomicInteger, pulledBytes: AtomicLong,
    pullTotalBytesA: AtomicLong, pullTotalCountA: AtomicInteger,
    onProgress: (SyncProgress) -> Unit,
): HomeRepository.PullTypeResult =
    pullType(
        type, head, remoteFolderMap, folderMap, folderMutex, onDemand, addedA, updatedA, failedA,
        firstErrA, pulled, pulledBytes, pullTotalBytesA, pullTotalCountA, onProgress,
    )
