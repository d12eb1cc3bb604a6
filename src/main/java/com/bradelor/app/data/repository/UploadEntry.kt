/*
 * Uploads one entry inside a semaphore-bounded slot and turns success or failure into an (error
 * message, uploaded) pair. It then advances the shared atomic counters and reports progress.
 * Callers that launch many uploads share sem, done and doneBytes across them.
 */
package com.bradelor.app.data.repository

import com.bradelor.app.data.local.EntryEntity
import com.bradelor.app.data.sync.SyncProgress
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.sync.Semaphore

/**
 * 上传单条本机条目。{@code sem} 限制并发；每条独立 runCatching
 * 保证单条失败不影响其它并发上传。{@code done} / {@code doneBytes} 是跨条目共享的原子
 * 进度计数器；{@code total} / {@code totalBytes} 是上传阶段固定分母。
 * 返回 (errorMessage, uploaded) —— errorMessage 为 {@code null} 表示成功，否则为失败摘要。
 */
internal suspend fun HomeRepository.uploadEntry(
    sem: Semaphore,
    e: EntryEntity,
    folderMap: Map<String, String>,
    cloudHashes: Map<String, Pair<String, String>>,
    onProgress: (SyncProgress) -> Unit,
    done: AtomicInteger,
    total: Int,
    doneBytes: AtomicLong,
    totalBytes: Long,
): Pair<String?, Boolean> {
    // acquire suspends until a permit is free, and the try/finally below releases it even if the
    // upload throws.
    sem.acquire()
    val result = try {
        runCatching {
            uploadSingle(e, folderMap, cloudHashes)
        }.fold(
            onSuccess = { uploaded -> Pair<String?, Boolean>(null, uploaded) },
            onFailure = { err -> Pair<String?, Boolean>(err.localizedMessage ?: "同步失败", false) },
        )
    } finally {
        sem.release()
    }
    // 释放许可后再上报进度；字节按该条本地文件大小累加（无路径或读取失败记 0）。
    val entryBytes = e.localPath?.let { path -> runCatching { File(path).length() }.getOrNull() } ?: 0L
    // Each finished entry increments done once, so counts follow completion order: with total 10,
    // the third entry to finish reports 3/10.
    onProgress(
        SyncProgress(
            "上传本机内容",
            done.incrementAndGet(),
            total,
            doneBytes.addAndGet(entryBytes),
            totalBytes,
        )
    )
    return result
}
