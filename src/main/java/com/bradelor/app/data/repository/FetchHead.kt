package com.bradelor.app.data.repository

import com.bradelor.app.data.remote.EntriesResponse

// First page of one type; null when the request fails.
internal suspend fun HomeRepository.fetchHead(t: String): Pair<String, EntriesResponse?> = t to runCatching {
    // Any exception becomes a null response still paired with its type, so one failing type never
    // throws.
    api.listEntries(type = t, offset = 0)
}.getOrNull()
