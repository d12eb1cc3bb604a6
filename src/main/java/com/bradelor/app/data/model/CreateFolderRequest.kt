/*
 * Request body for creating a folder; parentId is serialized as parent_id.
 */
package com.bradelor.app.data.model

import com.google.gson.annotations.SerializedName

data class CreateFolderRequest(
    val type: String,
    val name: String,
    @SerializedName("parent_id") val parentId: String? = null
)
