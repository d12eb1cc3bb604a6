package com.bradelor.app.data.remote

import com.bradelor.app.data.model.Folder
import retrofit2.http.Header

/**
 * Both counts are nullable, so an absent count reads as null rather than zero.
 */
data class FoldersResponse(
    val folders: List<Folder> = emptyList(),
    @Header("defaultCount") val defaultCount: Int? = null,
    val currentCount: Int? = null,
    val error: String? = null
)
