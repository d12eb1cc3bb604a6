/*
 * Adapts a flow of stored entity lists into a flow of entry lists restricted to the from-to date
 * range.
 */
package com.bradelor.app.data.repository

import com.bradelor.app.data.local.EntryEntity
import com.bradelor.app.data.model.Entry
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class EntriesFlow(
    private val source: Flow<List<EntryEntity>>,
    private val repository: HomeRepository,
    private val from: String,
    private val to: String,
) : Flow<List<Entry>> {
    override suspend fun collect(collector: FlowCollector<List<Entry>>) {
        // Each collection starts a new collection of the source with its own collector.
        source.collect(EntriesFlowCollector(collector, repository, from, to))
    }
}
