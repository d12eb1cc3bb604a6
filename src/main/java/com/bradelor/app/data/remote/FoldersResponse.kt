/*
 * Lists folders with nullable default and current counts; the SerializedName on defaultCount fixes
 * its JSON key, so renaming the property leaves parsing unchanged.
 */
package com.bradelor.app.data.remote

import com.bradelor.app.data.model.Folder
import com.google.gson.annotations.SerializedName

data class FoldersResponse(
    val folders: List<Folder> = emptyList(),
    @SerializedName("defaultCount") val defaultCount: Int? = null,
    val currentCount: Int? = null,
    val error: String? = null
)
