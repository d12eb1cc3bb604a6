package com.bradelor.app.util

import android.net.Uri
import com.bradelor.app.data.model.extOfName
import com.bradelor.app.data.remote.ApiClient
import java.io.File
import java.net.URLEncoder

/**
 * 服务端文件下载地址：<base>/api/files?path=<编码后的路径>。
 * 空路径或含 ".." 段的路径视为非法，返回 null。返回的地址已带 "?"，调用方可直接追加 "&as=…"。
 */
fun fileUrl(base: String, path: String?): String? {
    if (path.isNullOrBlank() || path.split('/').any { it == ".." }) return null
    return base.trimEnd('/') + "/api/files?path=" + URLEncoder.encode(path, "UTF-8")
}

/** 小写扩展名（含点），无扩展名时为 ""。 */
fun extensionOf(name: String): String = extOfName(name)

/** 去掉最后一个扩展名（"a.b.txt" → "a.b"）；以点开头的名字保持不变。 */
fun String.stripExtension(): String {
    val dot = lastIndexOf('.')
    return if (dot > 0) substring(0, dot) else this
}

/** 附件路径对应的 Coil 模型：content:// → Uri，本地绝对路径 → File，其余为服务端文件地址。 */
fun attachmentModel(path: String): Any? = when {
    path.startsWith("content://") -> Uri.parse(path)
    path.startsWith("/") -> File(path)
    else -> fileUrl(ApiClient.baseUrl, path)
}
