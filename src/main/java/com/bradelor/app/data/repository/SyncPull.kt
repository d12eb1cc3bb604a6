/*
 * Syncs profiles and reminders concurrently on IO while the server pull runs in the caller's
 * coroutine, then hands results back through the Ref holders and the return value.
 */
package com.bradelor.app.data.repository

import com.bradelor.app.data.sync.SyncProgress
import com.bradelor.app.util.Resource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlin.jvm.internal.Ref

/**
 * 同步主体：在 IO 上并发同步资料与提醒，同时拉取服务端内容。
 * 拉取结果写入 {@code pull}，资料同步数写入 {@code profilesSynced}，
 * 返回提醒同步数（提醒同步失败记 0）。
 */
internal suspend fun HomeRepository.syncPull(
    pull: Ref.ObjectRef<Resource<SyncPullSummary>>,
    onProgress: (SyncProgress) -> Unit,
    profilesSynced: Ref.IntRef,
): Int = coroutineScope {
    // runCatching turns a failure in either sync into 0 rather than failing the scope.
    val profilesJob = async(Dispatchers.IO) { runCatching { syncProfiles() }.getOrDefault(0) }
    val remindersJob = async(Dispatchers.IO) { runCatching { syncReminders() }.getOrDefault(0) }
    pull.element = syncFromServerInner(onProgress)
    profilesSynced.element = profilesJob.await()
    // As the scope's last expression, this reminder count is the function's result.
    remindersJob.await()
}
