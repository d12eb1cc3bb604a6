/*
 * Returns one random UUID string per installation, stored under "tag" in private preferences. It
 * is cached in a volatile field, and the second check inside synchronized stops concurrent first
 * calls from each generating a tag.
 */
package com.bradelor.app.util

import android.content.Context
import java.util.UUID

/** 本安装的稳定设备标识：首次生成后存入偏好，之后在内存中缓存。 */
object DeviceTag {
    @Volatile private var cached: String? = null

    fun get(context: Context): String = cached ?: synchronized(this) {
        cached ?: run {
            val prefs = context.getSharedPreferences("bradelor_device", Context.MODE_PRIVATE)
            prefs.getString("tag", null) ?: UUID.randomUUID().toString().also {
                prefs.edit().putString("tag", it).apply()
            }
        }.also { cached = it }
    }
}
