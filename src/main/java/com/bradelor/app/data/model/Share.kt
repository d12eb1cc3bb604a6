/*
 * Describes one share whose snake_case JSON keys map to camelCase fields through Gson's
 * SerializedName, and derives display strings from those fields.
 */
package com.bradelor.app.data.model

import com.google.gson.annotations.SerializedName

/**
 * The computed properties fill gaps. recipient shows "所有家人" when sharedWith is null, otherwise
 * targetName or "家人". expiryText shows "永久" for a null or blank expiresAt, otherwise its first 10
 * characters. kindLabel treats any kind other than "entry", null included, as "目录". createdText
 * swaps "T" for a space and keeps 16 characters, or shows "—". ownerLabel skips a blank ownerName.
 */
data class Share(
    val id: String = "",
    @SerializedName("owner_id") val ownerId: String? = null,
    @SerializedName("owner_name") val ownerName: String? = null,
    @SerializedName("owner_username") val ownerUsername: String? = null,
    @SerializedName("entry_id") val entryId: String? = null,
    @SerializedName("folder_id") val folderId: String? = null,
    @SerializedName("folder_type") val folderType: String? = null,
    @SerializedName("shared_with") val sharedWith: String? = null,
    @SerializedName("target_name") val targetName: String? = null,
    val title: String? = null,
    val kind: String? = null,
    val expired: Boolean = false,
    @SerializedName("expires_at") val expiresAt: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
) {
    /** 接收方描述 */
    val recipient: String
        get() = if (sharedWith == null) "所有家人" else (targetName ?: "家人")

    /** 过期显示文本 */
    val expiryText: String
        get() = if (expiresAt.isNullOrBlank()) "永久" else expiresAt.take(10)

    /** 类型文本 */
    val kindLabel: String
        get() = if (kind == "entry") "条目" else "目录"

    /** 格式化创建时间 */
    val createdText: String
        get() = createdAt?.replace("T", " ")?.take(16)?.takeIf { it.isNotBlank() } ?: "—"

    /** 所有者显示名 */
    val ownerLabel: String
        get() = ownerName?.takeIf { it.isNotBlank() } ?: (ownerUsername ?: "—")
}
