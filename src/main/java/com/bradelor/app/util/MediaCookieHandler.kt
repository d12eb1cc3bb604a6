package com.bradelor.app.util

import com.bradelor.app.data.remote.PersistentCookieJar
import java.net.CookieHandler
import java.net.URI
import okhttp3.Cookie
import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** 平台层（HttpURLConnection 等）的 Cookie 处理，读写与 ApiClient 共用的 cookie jar。 */
class MediaCookieHandler(private val jar: PersistentCookieJar) : CookieHandler() {

    override fun get(uri: URI, requestHeaders: Map<String, List<String>>): Map<String, List<String>> {
        val url = uri.toString().toHttpUrlOrNull() ?: return emptyMap()
        val cookies = jar.loadForRequest(url)
        if (cookies.isEmpty()) return emptyMap()
        return mapOf("Cookie" to listOf(cookies.joinToString("; ") { "${it.name}=${it.value}" }))
    }

    override fun put(uri: URI, responseHeaders: Map<String, List<String>>) {
        val url = uri.toString().toHttpUrlOrNull() ?: return
        val headers = Headers.Builder()
        // The status line arrives under a null key, so keys are compared null-safely.
        for ((k, values) in responseHeaders) {
            if (k.equals("Set-Cookie", ignoreCase = true)) values.forEach { headers.add("Set-Cookie", it) }
        }
        val cookies = Cookie.parseAll(url, headers.build())
        if (cookies.isNotEmpty()) jar.saveFromResponse(url, cookies)
    }
}
