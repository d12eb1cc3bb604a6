/*
 * Entry is the server record parsed by Gson, and its loose metadata map is read by computed
 * getters. The attachments getter is the hub: imageAttachments, hasMultipleAttachments,
 * displayName and metaLine all build on it. Each getter recomputes on every access, with no
 * caching. The transient fields are skipped by Gson and are filled locally after parsing.
 * localFile also feeds attachments, isVideoEntry and displayName, so set it before reading those.
 */
package com.bradelor.app.data.model

import com.google.gson.annotations.SerializedName
import java.util.Locale

// 存储层命名的规范化名（<uuid>.<ext>）。
private val STORAGE_GENERATED_NAME = Regex(
    "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$"
)

// 取文件名/路径的小写扩展名（含点），忽略 ? 与 # 之后的部分；无扩展名返回空串。
fun extOfName(nameOrPath: String?): String {
    // Null, empty or whitespace-only input yields an empty string.
    if (nameOrPath.isNullOrBlank()) return ""
    // Query and fragment are cut first, so "a/b.PDF?x=1#t" becomes "a/b.PDF" and yields ".pdf".
    val clean = nameOrPath.substringBefore('?').substringBefore('#')
    val dot = clean.lastIndexOf('.')
    // Requiring dot > 0 means a leading dot, as in ".hidden", counts as no extension.
    return if (dot > 0) clean.substring(dot).lowercase(Locale.ROOT) else ""
}

/**
 * Only the last extension is stripped before the UUID match; a name without a dot is matched
 * whole.
 */
internal fun isStorageGeneratedName(name: String): Boolean =
    name.substringBeforeLast('.').matches(STORAGE_GENERATED_NAME)

data class Entry(
    val id: String = "",
    val type: String = "",
    val title: String = "",
    val content: String? = null,
    @SerializedName("original_path") val originalPath: String? = null,
    val metadata: Map<String, Any>? = null,
    @SerializedName("folder_id") val folderId: String? = null,
    @SerializedName("created_at") val createdAt: String? = null,
    @SerializedName("original_name") val originalName: String? = null,
) {
    /** 本地缓存文件名（非空表示已在手机内存） */
    @Transient var localFile: String? = null
    /** 服务端相对路径 */
    @Transient var remotePath: String? = null
    /** 服务端记录 id */
    @Transient var remoteId: String? = null
    /** 是否已同步到服务器 */
    @Transient var synced: Boolean = false

    // Only a non-blank string counts as a thumbnail; any other type gives null.
    val thumbPath: String? get() = (metadata?.get("thumb") as? String)?.takeIf { it.isNotBlank() }

    /** 统一附件列表：依次取 metadata.attachments、metadata.reports、原始路径、本地缓存文件，都没有则为空 */
    val attachments: List<Attachment>
        get() {
            // metadata.attachments：混合文件 + 图片
            (metadata?.get("attachments") as? List<*>)?.let { list ->
                val parsed = list.mapNotNull { parseAttachment(it) }
                // An empty parse result falls through to the later sources, so a list of only
                // invalid items does not hide reports or originalPath.
                if (parsed.isNotEmpty()) return parsed
            }
            // metadata.reports：报告路径列表
            (metadata?.get("reports") as? List<*>)
                ?.mapNotNull { it as? String }
                ?.filter { it.isNotBlank() }
                ?.takeIf { it.isNotEmpty() }?.let { paths ->
                    return paths.map { p -> Attachment(p, ext = extOfName(p)) }
                }
            // 单附件
            originalPath?.takeIf { it.isNotBlank() }?.let { p ->
                return listOf(Attachment(p,
                    name = originalName?.takeIf { it.isNotBlank() },
                    size = metaSize(),
                    ext = extOfName(p),
                    thumb = thumbPath))
            }
            // 纯本地缓存
            localFile?.takeIf { it.isNotBlank() }?.let { f ->
                return listOf(Attachment(
                    name = originalName?.takeIf { it.isNotBlank() },
                    size = metaSize(), ext = extOfName(originalName ?: f), local = f))
            }
            // No source produced anything, so the entry has no attachments.
            return emptyList()
        }

    /** 附件中的图片 */
    val imageAttachments: List<Attachment> get() = attachments.filter { it.isImage() }

    // Size may arrive as a number or a numeric string; Gson reads untyped JSON numbers as Double,
    // so toLong truncates any fraction.
    private fun metaSize(): Long? = when (val s = metadata?.get("size")) {
        is Number -> s.toLong(); is String -> s.toLongOrNull(); else -> null
    }
    private fun parseAttachment(raw: Any?): Attachment? = when (raw) {
        is Map<*, *> -> {
            val path = (raw["path"] as? String)?.takeIf { it.isNotBlank() }
            val local = (raw["local"] as? String)?.takeIf { it.isNotBlank() }
            // An item needs at least a path or a local file; ext falls back to the extension of
            // name, then path, then local.
            if (path == null && local == null) null else Attachment(
                path = path,
                name = (raw["name"] as? String)?.takeIf { it.isNotBlank() },
                size = when (val s = raw["size"]) { is Number -> s.toLong(); is String -> s.toLongOrNull(); else -> null },
                ext = (raw["ext"] as? String)?.takeIf { it.isNotBlank() }
                    ?: extOfName((raw["name"] as? String) ?: path ?: local),
                thumb = (raw["thumb"] as? String)?.takeIf { it.isNotBlank() },
                local = local
            )
        }
        is String -> raw.takeIf { it.isNotBlank() }?.let {
            // A bare string is treated as a remote path.
            Attachment(it, ext = extOfName(it))
        }
        else -> null
    }

    /** 标签列表 */
    val tags: List<String>
        get() = (metadata?.get("tags") as? List<*>)?.mapNotNull { it as? String }?.filter { it.isNotBlank() } ?: emptyList()

    /** 是否为手机本地相册照片（id 带 media: 前缀） */
    val isDevicePhoto: Boolean get() = id.startsWith("media:")
    /** 是否为手机本地相册视频（id 带 media-v: 前缀） */
    val isDeviceVideo: Boolean get() = id.startsWith("media-v:")
    /** 手机相册媒体（图或视频） */
    val isDeviceMedia: Boolean get() = isDevicePhoto || isDeviceVideo
    /** 是否为视频条目（含已同步的视频） */
    val isVideoEntry: Boolean get() {
        // Device videos are recognized by id prefix alone, before any name is checked.
        if (isDeviceVideo) return true
        // The name to test is, in order, originalName, then the last segment of originalPath, then
        // of localFile; with none of them the entry is not a video.
        val n = (originalName?.takeIf { it.isNotBlank() }
            ?: originalPath?.substringAfterLast('/')?.takeIf { it.isNotBlank() }
            ?: localFile?.substringAfterLast('/')?.takeIf { it.isNotBlank() }) ?: return false
        val lower = n.lowercase()
        // The match is a case-insensitive suffix check, so "Clip.MOV" is lowered to "clip.mov" and
        // matches ".mov".
        return VIDEO_EXTS.any { lower.endsWith(it) }
    }
    /** 文档分类 */
    val docType: String? get() = (metadata?.get("docType") as? String)?.takeIf { it.isNotBlank() }

    /** 用户可见的“原始名称” */
    val displayName: String get() {
        // 多附件：用标题，标题为空时显示"未命名"
        if (hasMultipleAttachments) {
            // With several attachments no single file name applies, so the title is used, or the
            // "未命名" placeholder when the title is blank.
            return title.takeIf { it.isNotBlank() } ?: "未命名"
        }
        // 原名字段是真实文件名（含扩展名）：有且不是存储池自动生成的随机名就优先显示
        originalName?.takeIf { it.isNotBlank() && !isStorageGeneratedName(it) }?.let { return it }
        // 否则用标题，并补上原始路径中的扩展名
        val ext = originalPath?.substringAfterLast('/')?.substringAfter('.', "")?.takeIf { it.isNotBlank() }
        // ext is everything after the first dot of the path's file name, so "x/a.tar.gz" gives
        // "tar.gz".
        if (title.isNotBlank()) {
            // For example, title "Report" with path "x/abc.pdf" gives "Report.pdf", while
            // "Report.PDF" is left as it is.
            return if (ext != null && !title.endsWith(".$ext", ignoreCase = true)) "$title.$ext" else title
        }
        // 兜底：本地缓存文件名或路径文件名
        localFile?.substringAfterLast('/')?.takeIf { it.isNotBlank() }?.let { return it }
        originalPath?.substringAfterLast('/')?.takeIf { it.isNotBlank() }?.let { return it }
        // Reached only when the title is blank, so the result here is the blank title.
        return title
    }

    /** 附件大小（格式化，如 2.3 MB） */
    val sizeText: String? get() {
        val b = when (val s = metadata?.get("size")) {
            is Number -> s.toLong()
            is String -> s.toLongOrNull()
            else -> null
        } ?: return null
        // A zero or negative size shows no text at all.
        if (b <= 0) return null
        return when {
            b < 1024 -> "$b B"
            // For example, 1536 bytes is 1.5 KB and "%.0f" rounds it to "2 KB"; 5242880 bytes
            // gives "5.0 MB".
            b < 1024 * 1024 -> "%.0f KB".format(b / 1024.0)
            else -> "%.1f MB".format(b / 1024.0 / 1024.0)
        }
    }

    /** 创建日期（YYYY-MM-DD），取 created_at 前 10 个字符 */
    val createdDateText: String? get() = createdAt?.take(10)?.takeIf { it.isNotBlank() }

    companion object {
        /**
         * Entries are lowercase and include the dot, to match names lowered in isVideoEntry.
         */
        val VIDEO_EXTS = setOf(".mp4", ".mov", ".webm", ".avi", ".mkv", ".m4v", ".flv")
    }

    // ===== 搜索筛选 =====
    val searchKind: String get() = when (type) {
        "doc" -> "doc"
        "item" -> "item"
        "health" -> "health"
        else -> "other"
    }

    // ===== 元信息行 =====
    val metaLine: String get() {
        // With no metadata the line is empty, and the attachment count is skipped even when
        // originalPath exists.
        val m = metadata ?: return ""
        val parts = mutableListOf<String>()
        (m["exif_date"] as? String)?.let { parts.add("拍摄:$it") }
        (m["exif_location"] as? String)?.let { parts.add("位置:$it") }
        (m["location"] as? String)?.let { parts.add("位置:$it") }
        (m["docType"] as? String)?.let { parts.add(it) }
        (m["issuer"] as? String)?.let { parts.add(it) }
        (m["member"] as? String)?.let { parts.add("成员:$it") }
        (m["condition"] as? String)?.let { parts.add(it) }
        (m["source"] as? String)?.let { parts.add("机构:$it") }
        (m["visitDate"] as? String)?.let { parts.add("就诊:$it") }
        // 附件统计：health 计报告数，其他类型多于一个时计附件数
        val atts = attachments
        // Health entries report any count from one up, for example "报告1张"; other types report only
        // when there is more than one attachment.
        when {
            type == "health" && atts.isNotEmpty() -> parts.add("报告${atts.size}张")
            atts.size > 1 -> parts.add("附件${atts.size}个")
        }
        // 文件大小（仅数字形式的 size）
        (m["size"] as? Number)?.toLong()?.takeIf { it > 0 }?.let { b ->
            parts.add(when {
                b < 1024 -> "$b B"
                b < 1024 * 1024 -> "%.0f KB".format(b / 1024.0)
                b < 1024 * 1024 * 1024 -> "%.1f MB".format(b / 1024.0 / 1024.0)
                else -> "%.2f GB".format(b / 1024.0 / 1024.0 / 1024.0)
            })
        }
        // Parts keep the order they were added and are joined with " · "; no parts gives an empty
        // string.
        return parts.joinToString(" · ")
    }

    /** 是否有多个附件 */
    val hasMultipleAttachments: Boolean get() = attachments.size > 1

    /** metadata.locationPhotos 中的定位照片 */
    val locationPhotos: List<Attachment> get() =
        (metadata?.get("locationPhotos") as? List<*>)?.mapNotNull { parseAttachment(it) } ?: emptyList()
}
