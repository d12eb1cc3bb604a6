package com.bradelor.app.data.model

import java.util.Locale

// 存储层命名的规范化名（<uuid>.<ext>）。
private val STORAGE_GENERATED_NAME = Regex(
    "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$"
)

// 取文件名/路径的小写扩展名（含点），忽略 ? 与 # 之后的部分；无扩展名返回空串。
fun extOfName(nameOrPath: String?): String {
    if (nameOrPath.isNullOrBlank()) return ""
    val clean = nameOrPath.substringBefore('?').substringBefore('#')
    val dot = clean.lastIndexOf('.')
    // A dot only at index 0, as in ".env", yields ""; "a.PDF?x=1" yields ".pdf".
    return if (dot > 0) clean.substring(dot).lowercase(Locale.ROOT) else ""
}

/**
 * Only the text before the last dot must match the UUID pattern.
 */
internal fun isStorageGeneratedName(name: String): Boolean =
    name.substringBeforeLast('.').matches(STORAGE_GENERATED_NAME)
