package com.bradelor.app.data.sync

/** 上传/同步进度快照（按数量 + 按字节）。 */
data class SyncProgress(
    val phase: String = "准备中…",   // 当前阶段文案
    val done: Int = 0,
    val total: Int = 0,
    val doneBytes: Long = 0,
    val totalBytes: Long = 0
)
