/*
 * Pulls one type's page of remote entries into the local database, running one IO coroutine per
 * entry. Each job maps the remote folder id, downloads the binary under a shared semaphore when
 * needed, then inserts a new entry or refreshes a synced one. All jobs update counters, byte
 * totals and the first error, which the caller passes in and shares, and report progress after
 * each entry. The non-blank remote ids are then added to seenRemoteIds.
 */
package com.bradelor.app.data.repository

import com.bradelor.app.data.local.EntryEntity
import com.bradelor.app.data.local.LocalDao
import com.bradelor.app.data.local.LocalFiles
import com.bradelor.app.data.remote.EntriesResponse
import com.bradelor.app.data.sync.SyncProgress
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit

/**
 * Holds no state of its own; every counter, the mutex and the folder map belong to the caller, so
 * several instances can add to the same totals.
 */
internal class PullOneTypeJobs(
        private val resp: EntriesResponse,
        private val seenRemoteIds: LinkedHashSet<String>,
        private val repository: HomeRepository,
        private val dao: LocalDao,
        private val onDemand: Boolean,
        private val pulledBytes: AtomicLong,
        private val pullTotalBytes: AtomicLong,
        private val pulled: AtomicInteger,
        private val pullTotalCount: AtomicInteger,
        private val onProgress: (SyncProgress) -> Unit,
        private val folderMutex: Mutex,
        private val remoteFolderMap: Map<String, String>,
        private val type: String,
        private val addedCount: AtomicInteger,
        private val updatedCount: AtomicInteger,
        private val failedCount: AtomicInteger,
        private val firstError: AtomicReference<String?>,
    ) {
        /**
         * Starts one IO job per remote entry and waits for all of them. Returns true only if at
         * least one remote id was new to seenRemoteIds.
         */
        suspend fun pullAll(scope: CoroutineScope): Boolean =
            resp.results.map { remoteEntry ->
                scope.async(Dispatchers.IO) {
                    // A blank id returns null before any counter or progress update, so the entry
                    // is neither stored nor counted nor added to seenRemoteIds.
                    if (remoteEntry.id.isBlank()) return@async null
                    var localFolderId: String? = null
                    // The lookup runs under folderMutex, which the caller shares; a remote folder
                    // id missing from the map leaves localFolderId null.
                    remoteEntry.folderId?.let { rfid ->
                        folderMutex.withLock { localFolderId = remoteFolderMap[rfid] }
                    }
                    // An empty metadata map counts as absent, so an update keeps
                    // existing.metadataJson instead.
                    val metaJson = remoteEntry.metadata?.takeIf { it.isNotEmpty() }?.let { repository.gson.toJson(it) }
                    val existing = dao.byRemoteId(remoteEntry.id)
                    // Reusing the existing local id means pullBinary writes under the same id the
                    // row already has.
                    val localId = existing?.id ?: UUID.randomUUID().toString()
                    // Download the binary unless on-demand, or when a synced entry lost its local file
                    val needsPull = !onDemand && remoteEntry.originalPath != null &&
                        (existing == null || (existing.synced && !LocalFiles.exists(existing.localPath)))
                    val localPath = if (needsPull) {
                        // downloadSemaphore on HomeRepository caps downloads across all jobs; a
                        // failed download becomes a null path rather than failing the entry.
                        HomeRepository.downloadSemaphore.withPermit {
                            runCatching {
                                repository.pullBinary(localId, type, remoteEntry.originalPath!!)
                            }.getOrNull()
                        }
                    } else existing?.localPath

                    // Only database writes are guarded here; their failures are counted, and
                    // compareAndSet keeps just the first message, or a fixed fallback when the
                    // exception has none.
                    runCatching {
                        // An existing entry with synced false matches neither branch, so it is
                        // left unchanged and counted as neither added nor updated.
                        if (existing == null) {
                            dao.insertEntry(
                                EntryEntity(
                                    id = localId,
                                    type = remoteEntry.type?.takeIf { it.isNotBlank() } ?: type,
                                    title = remoteEntry.title,
                                    content = remoteEntry.content,
                                    localPath = localPath,
                                    originalName = null,
                                    folderId = localFolderId,
                                    createdAt = remoteEntry.createdAt ?: repository.now(),
                                    metadataJson = repository.metaJsonWithLocal(metaJson, remoteEntry.originalPath, localPath),
                                    synced = true,
                                    remoteId = remoteEntry.id,
                                    remotePath = remoteEntry.originalPath,
                                    lastAccessAt = if (localPath != null) System.currentTimeMillis() else 0L
                                )
                            )
                            addedCount.incrementAndGet()
                        } else if (existing.synced) {
                            // Falls back to the old path when no download ran or it failed;
                            // lastAccessAt is refreshed only when the path actually changes.
                            val newLocalPath = localPath ?: existing.localPath
                            dao.updateEntry(existing.copy(
                                type = remoteEntry.type?.takeIf { it.isNotBlank() } ?: existing.type,
                                title = remoteEntry.title,
                                content = remoteEntry.content,
                                localPath = newLocalPath,
                                originalName = existing.originalName,
                                folderId = localFolderId ?: existing.folderId,
                                metadataJson = repository.metaJsonWithLocal(metaJson ?: existing.metadataJson, remoteEntry.originalPath, newLocalPath),
                                synced = true,
                                remotePath = remoteEntry.originalPath,
                                lastAccessAt = if (newLocalPath != null && newLocalPath != existing.localPath) System.currentTimeMillis() else existing.lastAccessAt
                            ))
                            updatedCount.incrementAndGet()
                        }
                    }.onFailure {
                        failedCount.incrementAndGet()
                        firstError.compareAndSet(null, it.localizedMessage ?: "拉取失败")
                    }
                    // The size comes from metadata even when no download ran, and a missing or
                    // non-numeric size adds 0.
                    if (!onDemand) {
                        val s = (remoteEntry.metadata?.get("size") as? Number)?.toLong() ?: 0L
                        val dl = pulledBytes.addAndGet(s)
                        // Keeps the byte total at least as large as the bytes pulled; with a total
                        // of 250, pulling to 300 raises it to 300.
                        pullTotalBytes.updateAndGet { maxOf(it, dl) }
                    }
                    // The same max rule keeps the count total from falling below the number of
                    // entries processed.
                    val cur = pulled.incrementAndGet()
                    pullTotalCount.updateAndGet { maxOf(it, cur) }
                    onProgress(
                        SyncProgress(
                            "拉取云端数据",
                            cur,
                            pullTotalCount.get(),
                            pulledBytes.get(),
                            pullTotalBytes.get()
                        )
                    )
                    // The id is returned even when the write failed, so failed entries still count
                    // as seen.
                    remoteEntry.id
                }
            }.awaitAll().filterNotNull().let { seenRemoteIds.addAll(it) }
    }
