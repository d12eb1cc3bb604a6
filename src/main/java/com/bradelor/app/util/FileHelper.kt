package com.bradelor.app.util

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import java.io.File
import java.io.IOException

/** 读取 content:// 与 file:// 文件的小工具。 */
class FileHelper(internal val context: Context) {

    private val resolver: ContentResolver get() = context.contentResolver

    private fun fileOf(uri: Uri): File? = if (uri.scheme == ContentResolver.SCHEME_FILE) File(uri.path ?: "") else null

    /** 读出全部字节；读不到时抛 IOException。 */
    fun readBytes(uri: Uri): ByteArray {
        fileOf(uri)?.let { return it.readBytes() }
        return resolver.openInputStream(uri)?.use { it.readBytes() } ?: throw IOException("无法读取文件")
    }

    /** 显示用文件名：content:// 取 DISPLAY_NAME，否则取路径末段。 */
    fun fileName(uri: Uri): String {
        if (fileOf(uri) == null) {
            runCatching {
                resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c ->
                    if (c.moveToFirst()) c.getString(0)?.takeIf { it.isNotBlank() } else null
                }
            }.getOrNull()?.let { return it }
        }
        return uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() } ?: "file"
    }

    /** 删除媒体文件（外部编辑用的临时副本），失败忽略。 */
    fun deleteMedia(uri: Uri) {
        runCatching { fileOf(uri)?.delete() ?: resolver.delete(uri, null, null) }
    }

    /** 当前大小与修改时间；查不到时为 null。 */
    fun mediaSnapshot(uri: Uri): MediaSnapshot? {
        fileOf(uri)?.let { f -> return if (f.exists()) MediaSnapshot(f.length(), f.lastModified() / 1000) else null }
        return runCatching {
            resolver.query(uri, arrayOf(MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED), null, null, null)?.use { c ->
                if (c.moveToFirst()) MediaSnapshot(c.getLong(0), c.getLong(1)) else null
            }
        }.getOrNull()
    }
}
