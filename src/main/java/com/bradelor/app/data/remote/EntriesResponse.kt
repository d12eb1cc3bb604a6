/*
 * Wraps a list of entries with total count, total bytes and an optional error.
 */
package com.bradelor.app.data.remote

import com.bradelor.app.data.model.Entry

data class EntriesResponse(
    val results: List<Entry> = emptyList(),
    val total: Int = 0,
    val totalBytes: Long = 0,
    val error: String? = null
)
