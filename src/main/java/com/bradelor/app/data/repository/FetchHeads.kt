package com.bradelor.app.data.repository

import com.bradelor.app.data.remote.EntriesResponse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// Fetches every type's first page concurrently; coroutineScope propagates cancellation
// into every in-flight request.
internal suspend fun HomeRepository.fetchHeads(types: List<String>): List<Pair<String, EntriesResponse?>> =
    coroutineScope { types.map { async(Dispatchers.IO) { fetchHead(it) } }.awaitAll() }
