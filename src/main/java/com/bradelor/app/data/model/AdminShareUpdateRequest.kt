package com.bradelor.app.data.model

import com.google.gson.annotations.SerializedName

/** 分享更新请求体（snake_case）。 */
data class AdminShareUpdateRequest(
    @SerializedName("shared_with") val sharedWith: String? = null,
    @SerializedName("expires_in_days") val expiresInDays: Int? = null
)
