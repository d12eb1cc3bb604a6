/*
 * Persists the server base URL and a logged-in flag in a private preferences file, with each write
 * applied asynchronously through apply().
 */
package com.bradelor.app.data.remote

import android.content.Context
import android.content.SharedPreferences

/**
 * 在 SharedPreferences 中保存服务器地址与是否已登录的标记。
 */
class SessionManager(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("bradelor_prefs", Context.MODE_PRIVATE)

    var baseUrl: String
        get() = prefs.getString(KEY_BASE_URL, DEFAULT_BASE_URL) ?: DEFAULT_BASE_URL
        set(value) = prefs.edit().putString(KEY_BASE_URL, value.trim().removeSuffix("/")).apply()

    var hasSession: Boolean
        get() = prefs.getBoolean(KEY_HAS_SESSION, false)
        set(v) = prefs.edit().putBoolean(KEY_HAS_SESSION, v).apply()

    /**
     * Same effect as setting hasSession to false; the stored base URL is kept.
     */
    fun clearSession() {
        prefs.edit().putBoolean(KEY_HAS_SESSION, false).apply()
    }

    companion object {
        private const val KEY_BASE_URL = "base_url"
        private const val KEY_HAS_SESSION = "has_session"
        val DEFAULT_BASE_URL = "https://server.example"
    }
}
