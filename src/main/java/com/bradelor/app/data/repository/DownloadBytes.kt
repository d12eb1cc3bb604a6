/*
 * Downloads a file's bytes through the shared client from a URL built from the API base and path,
 * returning failures as error results instead of throwing.
 */
package com.bradelor.app.data.repository

import com.bradelor.app.data.remote.ApiClient
import com.bradelor.app.util.Resource
import com.bradelor.app.util.fileUrl
import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import java.net.URLEncoder

internal suspend fun HomeRepository.downloadBytesBody(
    scope: CoroutineScope,
    path: String?,
    asUser: String?
): Resource<ByteArray> {
    try {
        val base = ApiClient.baseUrl
        var url = fileUrl(base, path) ?: return Resource.Error("非法路径")
        // The user value is URL-encoded, so "a b" is sent as "a+b".
        if (!asUser.isNullOrBlank()) url += "&as=" + URLEncoder.encode(asUser, "UTF-8")
        val req = Request.Builder().url(url).build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return Resource.Error("下载失败 (${resp.code})")
            val bytes = resp.body?.bytes() ?: return Resource.Error("空文件")
            return Resource.Success(bytes)
        }
    } catch (e: Exception) {
        return Resource.Error(e.localizedMessage ?: "下载失败")
    }
}
