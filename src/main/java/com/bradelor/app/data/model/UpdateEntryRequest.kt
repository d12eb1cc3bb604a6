/*
 * Carries optional entry changes for serialization; every field defaults to null, and folderId
 * goes under the JSON key folder_id.
 */
package com.bradelor.app.data.model

import com.google.gson.annotations.SerializedName

data class UpdateEntryRequest(
    val title: String? = null,
    val content: String? = null,
    val metadata: Map<String, Any?>? = null,
    @SerializedName("folder_id") val folderId: String? = null,
    val tags: List<String>? = null
)
