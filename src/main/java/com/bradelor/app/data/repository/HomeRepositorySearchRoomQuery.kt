/*
 * Escapes the query for LIKE, runs either the type-filtered or the unfiltered DAO search, and maps
 * the rows to Entry.
 */
package com.bradelor.app.data.repository

import com.bradelor.app.data.local.LocalDao
import com.bradelor.app.data.model.Entry
import kotlinx.coroutines.flow.first

// 按 room 集合（为空=全部房间）走关键词查询。
internal suspend fun HomeRepository.searchRoom(
    roomTypes: List<String>?, dao: LocalDao, q: String
): List<Entry> {
    // LIKE 的转义符是 \：查询里的 \、% 与 _ 按字面匹配
    val like = q.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
    // Only the first emitted list is taken, so the caller gets a one-time snapshot, not live
    // updates.
    val rows = if (roomTypes != null) dao.searchByType(like, roomTypes).first() else dao.search(like).first()
    return rows.map { toEntry(it) }
}
