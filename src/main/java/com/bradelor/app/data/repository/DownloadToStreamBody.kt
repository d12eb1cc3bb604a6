/*
 * Fetches a server file by path with the repository's OkHttp client and copies its body into the
 * caller's stream, returning the byte count. An invalid path, a non-success status, a missing body
 * and any thrown exception all become Error results. The caller's stream is written but left open.
 */
package com.bradelor.app.data.repository

import com.bradelor.app.data.remote.ApiClient
import com.bradelor.app.util.Resource
import com.bradelor.app.util.fileUrl
import java.io.OutputStream
import okhttp3.Request

internal suspend fun HomeRepository.downloadToStreamBody(path: String, out: OutputStream): Resource<Long> {
    return try {
        val url = fileUrl(ApiClient.baseUrl, path)
            ?: return Resource.Error("非法路径")
        val req = Request.Builder().url(url).build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return Resource.Error("下载失败 (${resp.code})")
            val body = resp.body ?: return Resource.Error("空文件")
            body.byteStream().use { input ->
                var total = 0L
                // Reads in 64 KiB chunks and adds each read count to total until read returns -1.
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    total += n
                }
                Resource.Success(total)
            }
        }
    } catch (e: Exception) {
        Resource.Error(e.localizedMessage ?: "下载失败")
    }
}
