/*
 * Builds a flow that emits one list of keyword search results, taken on the IO dispatcher.
 */
package com.bradelor.app.data.repository

import com.bradelor.app.data.AppModules
import com.bradelor.app.data.model.Entry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

// 保险库不参与统一搜索。kind→对应 room；其余查全部。
internal fun HomeRepository.searchAllBody(
    q: String,
    kind: String
): Flow<List<Entry>> = flow {
    val dao = AppModules.db.entryDao()
    // A known kind narrows the search to that one type, so "doc" gives ["doc"]; any other kind,
    // "vault" included, gives null and searches every type.
    val roomTypes = when (kind) {
        "health" -> listOf("health")
        "doc" -> listOf("doc")
        "item" -> listOf("item")
        "diary" -> listOf("diary")
        else -> null
    }
    val rows = withContext(Dispatchers.IO) {
        searchRoom(roomTypes, dao, q)
    }.filter { it.type != "vault" }
    emit(rows)
}
