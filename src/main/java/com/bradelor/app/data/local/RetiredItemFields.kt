/*
 * Removes retired item keys from a JSON object string. It re-serializes with Gson only when at
 * least one key was actually removed.
 */
package com.bradelor.app.data.local

import com.google.gson.Gson
import com.google.gson.JsonObject

/**
 * 家庭物品已不再维护的旧 metadata 字段：数量(quantity)/价格(price)/购入日期(purchaseDate)/
 * 质保期(warrantyExpiry、warranty)。
 *
 * 设计为纯函数（无 IO、不依赖 Android），易于单元测试。
 */
object RetiredItemFields {
    val KEYS = listOf("quantity", "price", "purchaseDate", "warrantyExpiry", "warranty")

    private val gson = Gson()

    /** 去掉 metadataJson 中的旧字段键，返回新的 JSON 字符串（输入为空/非法/无键则原样返回）。 */
    fun strip(metadataJson: String?): String? {
        if (metadataJson.isNullOrBlank()) return metadataJson
        return try {
            val obj = gson.fromJson(metadataJson, JsonObject::class.java)
            var removed = false
            KEYS.forEach { if (obj.remove(it) != null) removed = true }
            // If no key was removed, the exact input string comes back, so its formatting stays as
            // it was.
            if (removed) gson.toJson(obj) else metadataJson
        } catch (e: Exception) {
            // Malformed JSON or a non-object top level also falls back to the input.
            metadataJson
        }
    }
}
