/*
 * One medication entry: its text plus photo strings, both defaulting empty.
 */
package com.bradelor.app.data.remote

data class RemoteMedItem(
    val text: String = "",
    val photos: List<String> = emptyList()
)
