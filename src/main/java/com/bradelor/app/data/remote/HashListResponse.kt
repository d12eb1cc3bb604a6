/*
 * Holds hash items with total and offset values, defaulting to empty and zero.
 */
package com.bradelor.app.data.remote

data class HashListResponse(
    val total: Int = 0,
    val offset: Int = 0,
    val results: List<HashItem> = emptyList(),
    val error: String? = null
)
