/*
 * Maps each stored type value to a display label; fromValue returns null for a null or unknown
 * value.
 */
package com.bradelor.app.data.model

enum class EntryType(val value: String, val label: String) {
    DOC("doc", "文档"),
    ITEM("item", "物品"),
    HEALTH("health", "健康"),
    DIARY("diary", "日记"),
    VAULT("vault", "密码本");

    companion object {
        fun fromValue(v: String?) = entries.firstOrNull { it.value == v }
    }
}
