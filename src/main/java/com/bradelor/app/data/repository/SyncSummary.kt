package com.bradelor.app.data.repository

/** 同步结果汇总，供 UI 提示。 */
data class SyncSummary(
    val uploaded: Int,        // 本轮成功上传的数量
    val failed: Int,          // 本轮上传失败的数量
    val message: String?      // 非 null 表示同步发生了错误
)
