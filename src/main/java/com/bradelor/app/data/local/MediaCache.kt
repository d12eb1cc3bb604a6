/*
 * Keeps cached media under a byte limit through one suspend call on the IO dispatcher. trim reads
 * the DAO's cached entries and clears the record of any entry whose file no longer exists. It sums
 * the sizes of the files that remain, then deletes them in DAO order until the total fits,
 * clearing each deleted entry's local path.
 */
package com.bradelor.app.data.local

import com.bradelor.app.data.AppModules
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 媒体缓存大小控制。
 *
 * 封装在 data 层：上层只调 [trim]，不碰 LocalDao。
 */
object MediaCache {

    private val dao: LocalDao get() = AppModules.db.entryDao()

    data class Evicted(val count: Int, val freedBytes: Long)

    /** 把缓存总大小压到 limitBytes 以内（按 cachedEntries 返回的顺序淘汰），返回清理摘要。 */
    suspend fun trim(limitBytes: Long): Evicted = withContext(Dispatchers.IO) {
        var total = 0L
        val sized = mutableListOf<Pair<EntryEntity, Long>>()
        for (e in dao.cachedEntries()) {
            val f = File(e.localPath!!)
            if (!f.exists()) {
                // 文件已被外部删除：直接清库记录，避免遗留悬空引用
                dao.setLocalPath(e.id, null, 0L)
                continue
            }
            val len = f.length()
            total += len
            sized.add(e to len)
        }
        if (total <= limitBytes) return@withContext Evicted(0, 0L)
        var evicted = 0; var freed = 0L
        for ((e, len) in sized) {
            if (total <= limitBytes) break
            // A delete that returns false or throws leaves the record and the total unchanged, and
            // the loop moves on to the next entry. For example, with a limit of 100 and sizes 60,
            // 50 and 30 (total 140), only the first file goes, giving Evicted(1, 60).
            val deleted = runCatching { File(e.localPath!!).delete() }.getOrDefault(false)
            if (deleted) {
                dao.setLocalPath(e.id, null, 0L)
                evicted++; freed += len; total -= len
            }
        }
        Evicted(evicted, freed)
    }
}
