/*
 * Copies one stored entry into a DownloadSession opened under subDir and returns the session's
 * display name with the number of bytes written. The entry is loaded from the database. If its
 * local file still exists, that file is copied into the session stream. Otherwise the remote path
 * is fetched through downloadToStream into the same stream. Once the session is open, each failure
 * path aborts it, while success flushes, closes and then finishes it.
 */
package com.bradelor.app.data.repository

import android.webkit.MimeTypeMap
import com.bradelor.app.data.AppModules
import com.bradelor.app.data.local.LocalFiles
import com.bradelor.app.util.DownloadSession
import com.bradelor.app.util.Resource
import com.bradelor.app.util.extensionOf
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.CancellationException

internal suspend fun HomeRepository.downloadEntryToPhoneBody(entryId: String, subDir: String): Resource<Pair<String, Long>> {
    var session: DownloadSession? = null
    return try {
        val e = AppModules.db.entryDao().getEntry(entryId) ?: return Resource.Error("条目不存在")
        val remote = e.remotePath
        // The last path segment of originalName is preferred; without it, the name is the title,
        // or "file" when the title is blank, plus the remote path's extension.
        val name = e.originalName?.substringAfterLast('/')
            ?: ((e.title.ifBlank { "file" }) + extensionOf(remote ?: ""))
        val mime = MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(extensionOf(name).removePrefix("."))
        // The session is also kept in the outer var so the catch blocks can abort it if a later
        // step throws.
        val s = DownloadSession.open(AppModules.appContext, name, mime, subDir).also { session = it }
        val local = e.localPath
        val written: Long = if (local != null && LocalFiles.exists(local)) {
            // 本地已有副本：直接复制到下载会话的输出流
            FileInputStream(File(local)).use { input -> s.stream.use { out -> input.copyTo(out) } }
        } else {
            if (remote.isNullOrBlank()) {
                s.abort()
                return Resource.Error("「${e.title}」没有可下载的文件")
            }
            when (val r = downloadToStream(remote, s.stream)) {
                is Resource.Success -> r.data
                is Resource.Error -> {
                    s.abort()
                    return Resource.Error(r.message)
                }
                else -> {
                    s.abort()
                    return Resource.Error("下载失败")
                }
            }
        }
        // Flush and close failures are swallowed, so finish still runs after them.
        runCatching { s.stream.flush() }
        runCatching { s.stream.close() }
        s.finish()
        Resource.Success(s.displayName to written)
    } catch (ce: CancellationException) {
        session?.abort()
        throw ce
    } catch (e: SecurityException) {
        session?.abort()
        Resource.Error("需要存储权限：请在系统设置中授予本应用存储权限")
    } catch (e: Exception) {
        session?.abort()
        Resource.Error(e.localizedMessage ?: "下载失败")
    }
}
