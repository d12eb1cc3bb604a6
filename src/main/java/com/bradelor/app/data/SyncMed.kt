/*
 * Pairs text with a list of photo strings, both defaulting to empty.
 */
package com.bradelor.app.data

data class SyncMed(
    val text: String = "",
    val photos: List<String> = emptyList(),
)
