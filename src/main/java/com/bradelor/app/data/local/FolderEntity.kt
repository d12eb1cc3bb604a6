/*
 * Room row for the folders table; a null parentId marks a top-level folder.
 */
package com.bradelor.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "folders")
data class FolderEntity(
    @PrimaryKey val id: String,
    val name: String,
    val type: String,
    val parentId: String? = null,
    val createdAt: String,
)
