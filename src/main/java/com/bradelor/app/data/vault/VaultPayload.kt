package com.bradelor.app.data.vault

/** 密码本条目的载荷 */
data class VaultPayload(
    val v: Int = 1,
    val name: String = "",
    val url: String = "",
    val user: String = "",
    val pass: String = "",
    val note: String = "",
    val history: List<PassHistoryItem> = emptyList(),
    val updatedAt: String = "",
)
