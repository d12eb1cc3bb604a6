/*
 * Folder as parsed from server JSON; every field has a default, so missing keys keep these values.
 */
package com.bradelor.app.data.model

import com.google.gson.annotations.SerializedName

data class Folder(
    val id: String = "",
    val name: String = "",
    @SerializedName("parent_id") val parentId: String? = null,
    val count: Int = 0,
    // 是否为默认文件夹，缺省 false。
    @SerializedName("is_default") val isDefault: Boolean = false
)
