/*
 * Downloads a remote attachment's bytes and writes them to the share-preview folder under the app
 * cache directory. It returns the file's absolute path, or an error Resource when there is no
 * path, the download fails or the name points outside that folder.
 */
package com.bradelor.app.data.repository

import com.bradelor.app.data.AppModules
import com.bradelor.app.util.Resource
import java.io.File

/**
 * 下载一个远程附件并写到 cacheDir/share-preview 下，返回本地绝对路径。
 * 文件名优先用 fileName，其次用远程路径最后一段，都为空时用 "preview"。
 */
internal suspend fun HomeRepository.cacheAttachmentForPreviewBody(
    remotePath: String?,
    fileName: String?,
    asUser: String?,
): Resource<String> {
    if (remotePath.isNullOrBlank()) return Resource.Error("这条内容没有附件")

    val downloaded = downloadBytes(remotePath, asUser)
    if (downloaded is Resource.Success) {
        // Example: with a blank fileName and remotePath "a/b/report.pdf" the name is "report.pdf".
        // A path ending in '/' yields "preview".
        val name = fileName?.takeIf { it.isNotBlank() }
            ?: remotePath.substringAfterLast('/').ifBlank { "preview" }
        val dir = File(AppModules.appContext.cacheDir, "share-preview")
        dir.mkdirs()
        val outFile = File(dir, name)
        val baseDir = dir.canonicalFile
        // The canonical path must lie strictly inside the folder, so a name such as "../x" is
        // rejected before anything is written.
        if (!outFile.canonicalPath.startsWith(baseDir.path + File.separator)) {
            return Resource.Error("附件名称无效")
        }
        outFile.writeBytes(downloaded.data)
        return Resource.Success(outFile.absolutePath)
    }
    // Any Resource from downloadBytes other than Success or Error maps to the generic download
    // failure.
    return if (downloaded is Resource.Error) Resource.Error(downloaded.message) else Resource.Error("下载失败")
}
