package com.bradelor.app.data.repository

import android.util.Log
import com.bradelor.app.data.AppModules
import com.bradelor.app.data.SettingsStore
import com.bradelor.app.data.local.LocalFiles
import com.bradelor.app.data.local.MediaCache
import com.bradelor.app.data.remote.ApiClient
import com.bradelor.app.data.sync.SyncProgress
import com.bradelor.app.util.Resource
import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

data class SyncPullSummary(
    val added: Int,
    val updated: Int,
    val deleted: Int,
    val failed: Int,
    val error: String?
)

class HomeRepository {

    /** 健康档案与云端拉取并行执行；档案同步失败按 0 计 */
    private suspend fun syncInner(onProgress: (SyncProgress) -> Unit): Resource<SyncPullSummary> =
        withContext(Dispatchers.IO) {
            coroutineScope {
                // Health-profile sync runs alongside the cloud pull. Any failure counts as 0 and
                // its result is discarded, so it never changes the returned summary.
                val profilesJob = async { runCatching { syncHealthProfiles() }.getOrDefault(0) }
                val pull = syncFromServerInner(onProgress)
                // Waited for so the profile sync has finished before this call returns.
                profilesJob.await()
                pull
            }
        }

    /** 拉取各类云端数据，清理云端已删除的本地条目与失效文件夹映射 */
    private suspend fun syncFromServerInner(onProgress: (SyncProgress) -> Unit): Resource<SyncPullSummary> =
        withContext(Dispatchers.IO) {
            if (!ApiClient.hasSession()) {
                return@withContext Resource.Error("未连接服务器，请先在设置中连接并登录")
            }
            val startedAt = System.currentTimeMillis()
            val dao = AppModules.db.entryDao()
            val store = SettingsStore(AppModules.appContext)
            val remoteFolderMap = store.remoteFolderMap()
            val folderMap = store.folderMap()
            val onDemand = store.onDemandSync
            var added = 0
            var updated = 0
            var failed = 0
            var deleted = 0
            var firstError: String? = null
            try {
                val mutex = Mutex()
                val liveRemoteIds = LinkedHashSet<String>()
                val liveFolders = LinkedHashSet<String>()
                var pruneOk = true
                val types = listOf("doc", "item", "health", "diary", "vault")
                val heads = coroutineScope {
                    // awaitAll keeps the pairs in the same order as types.
                    types.map { type -> async { type to fetchHead(type) } }.awaitAll()
                }
                var headCount = 0
                var headBytes = 0L
                // A null head or one with an error adds nothing to the totals, so the progress
                // total covers only the types that were listed.
                for ((_, head) in heads) {
                    if (head != null && head.error == null) {
                        headBytes += head.totalBytes
                        headCount += head.total
                    }
                }
                val done = AtomicInteger(0)
                val doneBytes = AtomicLong(0L)
                val totalBytes = AtomicLong(headBytes)
                val total = AtomicInteger(headCount)
                val addedCount = AtomicInteger(0)
                val updatedCount = AtomicInteger(0)
                val deletedCount = AtomicInteger(0)
                val failedCount = AtomicInteger(0)
                val errorRef = AtomicReference<String?>(null)
                // 按需同步不下载正文，字节进度置零
                if (onDemand) {
                    totalBytes.set(0L)
                }
                onProgress(SyncProgress("拉取云端数据", 0, total.get(), 0L, totalBytes.get()))
                val results = coroutineScope {
                    heads.map { (type, head) ->
                        async {
                            pullType(
                                type, head, remoteFolderMap, folderMap, mutex, onDemand,
                                addedCount, updatedCount, failedCount, errorRef,
                                done, doneBytes, totalBytes, total, onProgress
                            )
                        }
                    }.awaitAll()
                }
                for (result in results) {
                    liveRemoteIds.addAll(result.remoteIds)
                    liveFolders.addAll(result.liveRemoteFolders)
                    // If any type was not fully listed, folder-map pruning below is skipped for
                    // this run.
                    if (!result.pruneOk) {
                        pruneOk = false
                    }
                }
                added = addedCount.get()
                updated = updatedCount.get()
                failed = failedCount.get()
                firstError = errorRef.get()
                totalBytes.get()
                total.get()
                // Starts from deletions counted during the per-type pulls; the local loop below
                // adds to it.
                deleted = deletedCount.get()

                // 云端已不存在的条目：删除本地文件、附件与记录
                for (entity in dao.remoteBoundEntries()) {
                    val remoteId = entity.remoteId
                    if (remoteId != null && remoteId !in liveRemoteIds) {
                        LocalFiles.delete(entity.localPath)
                        deleteAttachmentFiles(entity)
                        dao.deleteEntry(entity.id)
                        deleted++
                    }
                }
                // 仅在所有类型都完整列出时才清理失效的文件夹映射
                if (pruneOk) {
                    // The filter builds a list first, so keys can be removed from the map while
                    // that list is walked.
                    remoteFolderMap.keys.filter { it !in liveFolders }.forEach { remoteFolderMap.remove(it) }
                    // toList copies the entries so removing from folderMap inside the loop is
                    // allowed.
                    for ((key, value) in folderMap.entries.toList()) {
                        if (value !in liveFolders) {
                            folderMap.remove(key)
                        }
                    }
                }
                // Both maps are written back on every successful pass, pruned or not.
                store.setFolderMap(folderMap)
                store.setRemoteFolderMap(remoteFolderMap)
                if (!onDemand) {
                    // In full sync, the media cache is trimmed to the configured limit. Dividing
                    // by 1048576 truncates to whole MB, so 3,500,000 freed bytes logs 3 MB.
                    val evicted = MediaCache.trim(store.cacheLimitBytes)
                    if (evicted.count > 0) {
                        Log.i(
                            "HomeRepository",
                            "缓存清理：淘汰 ${evicted.count} 个文件，释放 ${evicted.freedBytes / 1048576} MB"
                        )
                    }
                }
            } catch (e: Exception) {
                // Any exception skips the lastSync update and drops the counts gathered so far.
                return@withContext Resource.Error(e.localizedMessage ?: "拉取云端数据失败")
            }
            store.lastSync = "上次同步 ${now()} · 新增 $added · 更新 $updated · 清理 $deleted"
            store.lastSyncMillis = System.currentTimeMillis()
            // The data version changes only when something was added, updated or deleted.
            if (added + updated + deleted > 0) {
                AppModules.bumpDataVersion()
            }
            Log.i(
                "HomeRepository",
                "v2.01 同步拉取完成：新增 $added / 更新 $updated / 清理 $deleted / 失败 $failed，耗时 " +
                    "${System.currentTimeMillis() - startedAt} ms"
            )
            // Still a success when some items failed; firstError carries the first recorded error.
            Resource.Success(SyncPullSummary(added, updated, deleted, failed, firstError))
        }
}
