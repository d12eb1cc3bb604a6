package com.bradelor.app.data.repository

import com.bradelor.app.data.remote.EntriesResponse
import com.bradelor.app.data.sync.SyncProgress

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.sync.Mutex

/**
 * Forwards every argument unchanged to pullType. The atomic counters and totals are shared
 * objects, so whatever pullType adds is seen by the caller and by every other type given the
 * same instances.
 */
internal suspend fun HomeRepository.pullTypeResult(
    type: String, head: EntriesResponse, remoteFolderMap: MutableMap<String, String>, folderMap: MutableMap<String, String>,
    folderMutex: Mutex, onDemand: Boolean,
    added: AtomicInteger, updated: AtomicInteger, failed: AtomicInteger,
    firstErr: AtomicReference<String?>, pulled: AtomicInteger, pulledBytes: AtomicLong,
    pullTotalBytes: AtomicLong, pullTotalCount: AtomicInteger,
    onProgress: (SyncProgress) -> Unit,
): HomeRepository.PullTypeResult =
    pullType(
        type, head, remoteFolderMap, folderMap, folderMutex, onDemand, added, updated, failed,
        firstErr, pulled, pulledBytes, pullTotalBytes, pullTotalCount, onProgress,
    )
