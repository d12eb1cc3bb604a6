package com.bradelor.app.data.local

/** (folderId, item count) histogram row. */
data class FolderCountRow(val folderId: String, val cnt: Int)
