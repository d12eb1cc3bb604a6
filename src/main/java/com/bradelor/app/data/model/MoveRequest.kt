package com.bradelor.app.data.model

import com.google.gson.annotations.SerializedName

data class MoveRequest(
    val ids: List<String>,
    @SerializedName("folder_id") val folderId: String?
)
