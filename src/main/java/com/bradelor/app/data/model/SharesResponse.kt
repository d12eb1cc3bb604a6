/*
 * Wraps a list of shares, empty by default, plus an optional error.
 */
package com.bradelor.app.data.model

data class SharesResponse(
    val shares: List<Share> = emptyList(),
    val error: String? = null,
)
