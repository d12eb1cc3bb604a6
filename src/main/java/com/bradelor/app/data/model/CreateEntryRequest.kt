package com.bradelor.app.data.model

import com.google.gson.annotations.SerializedName

/** 新建条目请求体 */
data class CreateEntryRequest(
    val type: String,
    val title: String,
    val content: String = "",
    val metadata: Map<String, Any?> = emptyMap(),
    @SerializedName("folder_id") val folderId: String? = null
)
