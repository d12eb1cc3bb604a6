/*
 * Persists OkHttp cookies as JSON, keyed by host, in private shared preferences. saveFromResponse
 * merges incoming cookies into that host's stored list by name, and loadForRequest returns the
 * stored list for the request's host.
 */
package com.bradelor.app.data.remote

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Stores cookies per host in shared preferences so they survive app restarts,
 * and records when a «bradelor_session» cookie has been received.
 */
class PersistentCookieJar(context: Context) : CookieJar {
    private val prefs = context.getSharedPreferences("bradelor_cookies", Context.MODE_PRIVATE)
    private val gson = Gson()

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        if (cookies.isEmpty()) return
        val host = url.host
        val merged = load(host).toMutableList()
        for (c in cookies) {
            // Cookies are matched by name alone, so a new cookie replaces any stored one with that
            // name, whatever its path.
            merged.removeAll { it.name == c.name }
            merged.add(c)
        }
        prefs.edit().putString(host, gson.toJson(merged)).apply()
        // indicate whether a logged-in session exists
        if (cookies.any { it.name == "bradelor_session" }) {
            prefs.edit().putBoolean("has_session", true).apply()
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> = load(url.host)

    private fun load(host: String): List<Cookie> {
        val json = prefs.getString(host, null) ?: return emptyList()
        val type = object : TypeToken<List<Cookie>>() {}.type
        // Corrupt or unparsable JSON yields an empty list rather than an error.
        return try { gson.fromJson<List<Cookie>>(json, type) ?: emptyList() } catch (_: Exception) { emptyList() }
    }

    /**
     * Removes every host's cookies and the has_session flag, since both live in one preferences
     * file.
     */
    fun clear() { prefs.edit().clear().apply() }
}
