/*
 * Carries a deduplication outcome: a string-to-string merge map, deleted ids, four counts that
 * default to zero, and an optional error.
 */
package com.bradelor.app.data.remote

data class DedupeResponse(
    val ok: Boolean? = null,
    val mergeMap: Map<String, String> = emptyMap(),
    val deletedIds: List<String> = emptyList(),
    val mergedFolders: Int = 0,
    val deletedEntries: Int = 0,
    val hashed: Int = 0,
    val remaining: Int = 0,
    val error: String? = null
)
