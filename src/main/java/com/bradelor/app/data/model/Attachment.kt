/*
 * Holds one attachment reference and derives from it what the UI and metadata need: the source to
 * read, with the local copy before the server path, plus a display name, an image check and a size
 * label. It also compares attachments and serializes to a metadata map, treating blank strings as
 * absent throughout.
 */
package com.bradelor.app.data.model

/** 结构化附件引用。 */
data class Attachment(
    val path: String? = null,
    val name: String? = null,
    val size: Long? = null,
    val ext: String? = null,
    val thumb: String? = null,
    /** 本地已缓存文件的路径。 */
    val local: String? = null
) {
    /** 实际取用的源：优先本地缓存，其次服务端 path。 */
    val source: String? get() = local?.takeIf { it.isNotBlank() } ?: path?.takeIf { it.isNotBlank() }

    /** 展示用文件名（缺省用源路径的末段），最终兜底 "附件"。 */
    val displayName: String get() =
        name?.takeIf { it.isNotBlank() }
            ?: source?.substringAfterLast('/')?.takeIf { it.isNotBlank() }
            ?: "附件"

    /** 是否为图片（按 ext 优先，否则按文件名后缀兜底）。 */
    fun isImage(): Boolean {
        val e = ext?.lowercase() ?: extOfName(name ?: source)
        // The extension must include its leading dot, because an ext of "jpg" would not match
        // ".jpg".
        return e in IMAGE_EXTS
    }

    /** 格式化后的文件大小，未知返回 null。 */
    val sizeText: String? get() {
        val n = size ?: return null
        if (n <= 0) return null
        return when {
            n < 1024 -> "$n B"
            // For example, 1536 bytes gives "2 KB" and 2621440 gives "2.5 MB". Formatting uses the
            // default locale's decimal separator.
            n < 1024 * 1024 -> String.format("%.0f KB", n / 1024.0)
            else -> String.format("%.1f MB", n / 1024.0 / 1024.0)
        }
    }

    /** 是否同一附件：本地路径或服务端 path 相同。 */
    fun sameAttachment(other: Attachment): Boolean =
        (!local.isNullOrBlank() && local == other.local) || (!path.isNullOrBlank() && path == other.path)

    /** 序列化为 metadata 中的一项（只保留非空字段）。 */
    fun toMetadataMap(): Map<String, Any> = buildMap {
        path?.takeIf { it.isNotBlank() }?.let { put("path", it) }
        name?.takeIf { it.isNotBlank() }?.let { put("name", it) }
        // Size is written even when it is zero or negative, although sizeText hides such values.
        size?.let { put("size", it) }
        ext?.takeIf { it.isNotBlank() }?.let { put("ext", it) }
        thumb?.takeIf { it.isNotBlank() }?.let { put("thumb", it) }
        local?.takeIf { it.isNotBlank() }?.let { put("local", it) }
    }

    companion object {
        val IMAGE_EXTS = setOf(".jpg", ".jpeg", ".png", ".webp", ".gif", ".bmp", ".avif", ".heic", ".heif")
    }
}
