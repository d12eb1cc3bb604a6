/*
 * Per-category counts for one sync round plus an optional failure message; all counts default to
 * zero.
 */
package com.bradelor.app.data.repository

/** 同步结果汇总。 */
data class SyncResult(
    val uploaded: Int = 0,
    val pushFailed: Int = 0,
    val added: Int = 0,
    val updated: Int = 0,
    val removed: Int = 0,           // 服务端没有的索引被清掉
    val mergedFolders: Int = 0,     // 重复归类文件夹被合并
    val deletedDuplicates: Int = 0, // 重复文件夹里被清理的重复分享
    val pullFailed: Int = 0,
    val profilesSynced: Int = 0,
    /** 非 null 表示整轮同步的失败原因。 */
    val message: String? = null
) {
    /**
     * True when all nine counts are zero; message is ignored, so a failed round with no counts
     * still counts as empty.
     */
    val isEmpty: Boolean
        get() = uploaded == 0 && pushFailed == 0 && added == 0 && updated == 0 && removed == 0 &&
            pullFailed == 0 && mergedFolders == 0 && deletedDuplicates == 0 && profilesSynced == 0
}
