/*
 * Downloads a health report PDF rendered by the server for one member, or for everyone when the
 * name is blank, and saves it in the app cache's export folder. Failed HTTP codes and thrown
 * exceptions both come back as error results.
 */
package com.bradelor.app.data.repository

import com.bradelor.app.data.AppModules
import com.bradelor.app.data.remote.ApiClient
import com.bradelor.app.util.Resource
import okhttp3.Request
import java.io.File
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Fetch the server-rendered health report PDF and stream it to a
 * cache file. [member] blank → everyone.
 */
internal suspend fun HomeRepository.exportHealthPdfBody(member: String): Resource<File> {
    return try {
        // Read the current base URL on each call.
        val base = ApiClient.baseUrl.trimEnd('/')
        // A blank or whitespace-only member becomes "all", and the value is URL-encoded so spaces
        // and non-ASCII names survive in the query.
        val enc = URLEncoder.encode(member.takeIf { it.isNotBlank() } ?: "all", "UTF-8")
        val req = Request.Builder()
            .url("$base/api/export/health/report?member=$enc")
            .build()
        // execute() blocks the calling thread, and use closes the response on every path,
        // including the early returns.
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                // The error body is read inside runCatching and cut to 200 characters before it is
                // appended.
                val msg = runCatching { resp.body?.string() }.getOrNull().orEmpty().take(200)
                val human = when (resp.code) {
                    401 -> "登录已过期，请重新登录后再导出"
                    403 -> "没有导出权限"
                    else -> "导出失败 (${resp.code})" + if (msg.isNotBlank()) "：$msg" else ""
                }
                return Resource.Error(human)
            }
            val body = resp.body ?: return Resource.Error("服务端返回空内容")
            val dir = File(AppModules.appContext.cacheDir, "export").apply { mkdirs() }
            // The stamp has minute resolution, so two exports for the same member within one
            // minute write to the same file.
            val stamp = SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Date())
            // Replace characters that are not allowed in file names.
            val who = (member.takeIf { it.isNotBlank() } ?: "all").replace(Regex("[\\\\/:*?\"<>|]"), "_")
            val out = File(dir, "健康档案-${who}-$stamp.pdf")
            body.byteStream().use { input ->
                out.outputStream().use { output -> input.copyTo(output) }
            }
            Resource.Success(out)
        }
    } catch (e: Exception) {
        Resource.Error(e.localizedMessage ?: "导出失败")
    }
}
