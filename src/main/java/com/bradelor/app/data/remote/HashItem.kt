/*
 * Pairs a required id with an optional title and content hash.
 */
package com.bradelor.app.data.remote

data class HashItem(
    val id: String,
    val title: String? = null,
    val content_hash: String? = null
)
