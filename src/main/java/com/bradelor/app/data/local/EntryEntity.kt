package com.bradelor.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/** An entry (item) row. */
@Entity(tableName = "entries")
data class EntryEntity(
    @PrimaryKey val id: String,
    val type: String,
    val title: String,
    val content: String? = null,
    val localPath: String? = null,
    val originalName: String? = null,
    val folderId: String? = null,
    val createdAt: String,
    val metadataJson: String? = null,
    val synced: Boolean = false,
    // Server-side mapping: the server doc `id` and the remote path the file is bound to.
    val remoteId: String? = null,
    val remotePath: String? = null,
    val lastAccessAt: Long = 0L,   // v2: file-cache LRU access stamp
)
