/*
 * Request body for creating a share of an entry or folder; null ids are left out, since Gson skips
 * nulls by default.
 */
package com.bradelor.app.data.model

import com.google.gson.annotations.SerializedName

data class CreateShareRequest(
    @SerializedName("entry_id") val entryId: String? = null,
    @SerializedName("folder_id") val folderId: String? = null,
    val targets: List<String> = emptyList(),
    @SerializedName("expires_in_days") val expiresInDays: Int = 0,
)
