/*
 * Converts each entity list from the upstream flow into entries through the repository and keeps
 * only those dated within from and to.
 */
package com.bradelor.app.data.repository

import com.bradelor.app.data.local.EntryEntity
import com.bradelor.app.data.model.Entry
import kotlinx.coroutines.flow.FlowCollector

class EntriesFlowCollector(
    private val collector: FlowCollector<List<Entry>>,
    private val repository: HomeRepository,
    private val from: String,
    private val to: String,
) : FlowCollector<List<EntryEntity>> {
    override suspend fun emit(value: List<EntryEntity>) {
        val mapped = value.map { repository.toEntry(it) }
            .filter { repository.inDateRange(it.createdAt, from, to) }
        // A list is still emitted even when the filter removes every item, so collectors see an
        // empty list.
        collector.emit(mapped)
    }
}
