/*
 * Immutable value pairing a folder list with default and current counts.
 */
package com.bradelor.app.data.repository

import com.bradelor.app.data.model.Folder

data class FolderList(
    val folders: List<Folder>,
    val defaultCount: Int,
    val currentCount: Int
)
