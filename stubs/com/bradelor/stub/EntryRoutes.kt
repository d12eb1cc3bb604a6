// Stand-in of the home server for tests and the start runner: entries, attachments, the file
// download route (GET api/files?path=…[&as=…], see util.fileUrl), folders, tags and shares.
package com.bradelor.stub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.net.URLConnection
import java.time.LocalDateTime

internal const val PAGE_SIZE = 50

private fun JsonObject.str(k: String): String? = get(k)?.takeIf { it.isJsonPrimitive }?.asString
/** A folder id as the app sends it: blank or "root" means none. */
private fun folderArg(v: String?): String? = v?.takeIf { it.isNotBlank() && it != "root" }

internal fun StubServer.entryRoute(r: Req, me: StubUser): Reply? {
    val s = store
    fun own(id: String) = s.entries.firstOrNull { it.id == id && it.ownerId == me.id }
    fun entryReply(e: StubEntry) = ok(mapOf("ok" to true, "entry" to e))
    return when {
        r.at("GET", "entries") -> listEntries(r, me)
        r.at("GET", "entries", "hashes") -> {
            // sync's push asks for these to bind a local file to a cloud entry of the same content
            val mine = s.entries.filter { it.ownerId == me.id && (r.q("type") == null || it.type == r.q("type")) }
            val offset = r.q("offset")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
            ok(mapOf("total" to mine.size, "offset" to offset, "results" to mine.drop(offset).take(PAGE_SIZE).map { e ->
                mapOf("id" to e.id, "title" to e.title, "content_hash" to e.original_path?.let { s.files[it] }?.let { sha256(it.bytes) })
            }))
        }
        r.at("GET", "entries", "*") -> {
            val e = s.entries.firstOrNull { it.id == r.segs[1] && s.canRead(me.id, it) } ?: return err(404, "条目不存在")
            entryReply(e)
        }
        r.at("POST", "entries") && !r.isJson -> {
            val folder = folderArg(r.q("folder_id"))
            if (folder != null && s.folders.none { it.id == folder && it.ownerId == me.id }) return err(404, "目录不存在")
            val e = s.newEntry(me.id, r.q("type") ?: return err(400, "缺少 type"), r.q("title").orEmpty(), "", JsonObject(), folder)
            r.q("tags")?.let { e.metadata.add("tags", tagArray(it)) }
            s.setFile(e, r.bytes, r.q("ext").orEmpty())
            entryReply(e)
        }
        r.at("POST", "entries") -> {
            val b = r.json()
            val folder = folderArg(b.str("folder_id"))
            if (folder != null && s.folders.none { it.id == folder && it.ownerId == me.id }) return err(404, "目录不存在")
            val type = b.str("type") ?: return err(400, "缺少 type")
            entryReply(s.newEntry(me.id, type, b.str("title").orEmpty(), b.str("content").orEmpty(),
                b.getAsJsonObject("metadata") ?: JsonObject(), folder))
        }
        r.at("PUT", "entries", "*") && !r.isJson -> {
            val e = own(r.segs[1]) ?: return err(404, "条目不存在")
            r.q("title")?.let { e.title = it }
            r.query["folder_id"]?.let { e.folder_id = folderArg(it) }
            r.q("tags")?.let { e.metadata.add("tags", tagArray(it)) }
            s.setFile(e, r.bytes, r.q("ext") ?: e.original_path?.substringAfterLast('.', "").orEmpty())
            entryReply(e)
        }
        r.at("PUT", "entries", "*") -> {
            val e = own(r.segs[1]) ?: return err(404, "条目不存在")
            val b = r.json()
            b.str("title")?.let { e.title = it }
            b.str("content")?.let { e.content = it }
            // metadata is merged key by key: Gson drops null values, so a key can't be cleared this way
            b.getAsJsonObject("metadata")?.entrySet()?.forEach { (k, v) -> e.metadata.add(k, v) }
            b.get("tags")?.takeIf { it.isJsonArray }?.let { e.metadata.add("tags", it) }
            if (b.has("folder_id")) e.folder_id = folderArg(b.str("folder_id"))
            entryReply(e)
        }
        r.at("DELETE", "entries", "*") -> {
            s.removeEntry(own(r.segs[1]) ?: return err(404, "条目不存在"))
            ok()
        }
        r.at("POST", "entries", "delete") -> {
            ids(r.json().get("ids")).mapNotNull { own(it) }.forEach { s.removeEntry(it) }
            ok()
        }
        r.at("POST", "entries", "move") -> {
            val b = r.json()
            val folder = folderArg(b.str("folder_id"))
            if (folder != null && s.folders.none { it.id == folder && it.ownerId == me.id }) return err(404, "目录不存在")
            ids(b.get("ids")).mapNotNull { own(it) }.forEach { it.folder_id = folder }
            ok()
        }
        r.at("POST", "entries", "*", "attachments") -> {
            val e = own(r.segs[1]) ?: return err(404, "条目不存在")
            val ext = r.q("ext").orEmpty().removePrefix(".")
            val path = s.putFile(me.id, e.id, r.bytes, ext)
            val key = if (r.q("bucket") == "location") "locationPhotos" else "attachments"
            val list = e.metadata.get(key)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray().also { a ->
                // the first attachment keeps the entry's own file in the list, where the app looks first
                if (key == "attachments") e.original_path?.let { a.add(attachment(it, e.original_name, s.files[it]?.bytes?.size, it.substringAfterLast('.', ""))) }
            }
            list.add(attachment(path, r.q("name"), r.bytes.size, ext))
            e.metadata.add(key, list)
            entryReply(e)
        }
        r.at("DELETE", "entries", "*", "attachments") -> {
            val e = own(r.segs[1]) ?: return err(404, "条目不存在")
            val path = r.q("path") ?: return err(400, "缺少 path")
            val key = if (r.q("bucket") == "location") "locationPhotos" else "attachments"
            e.metadata.get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.let { a ->
                a.removeAll { (if (it.isJsonObject) it.asJsonObject.str("path") else it.asString) == path }
            }
            if (e.original_path == path) e.original_path = null
            s.files.remove(path)
            entryReply(e)
        }
        r.at("GET", "files") -> {
            val path = r.q("path") ?: return err(400, "缺少 path")
            val f = s.files[path] ?: return err(404, "文件不存在")
            val readable = f.ownerId == me.id || s.entries.any { it.id == f.entryId && s.canRead(me.id, it) }
            if (!readable) return err(403, "无权访问")
            Reply(200, f.bytes, URLConnection.guessContentTypeFromName(path) ?: "application/octet-stream")
        }
        r.at("GET", "tags") -> {
            val counts = s.entries.filter { it.ownerId == me.id && (r.q("type") == null || it.type == r.q("type")) }
                .flatMap { s.tagsOf(it) }.groupingBy { it }.eachCount()
            ok(mapOf("tags" to counts.entries.sortedByDescending { it.value }
                .map { mapOf("id" to it.key, "name" to it.key, "count" to it.value) }))
        }
        r.segs.firstOrNull() == "folders" -> folderRoute(r, me)
        r.segs.firstOrNull() == "shares" -> shareRoute(r, me)
        else -> null
    }
}

private fun sha256(b: ByteArray) = java.security.MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
private fun tagArray(csv: String) = JsonArray().apply { csv.split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach { add(it) } }
private fun ids(el: JsonElement?): List<String> = el?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }.orEmpty()
private fun attachment(path: String, name: String?, size: Int?, ext: String) = JsonObject().apply {
    addProperty("path", path)
    name?.takeIf { it.isNotBlank() }?.let { addProperty("name", it) }
    size?.let { addProperty("size", it) }
    if (ext.isNotBlank()) addProperty("ext", "." + ext.removePrefix(".").lowercase())
}

/** GET api/entries: the caller's entries (or, with `as`, the owner's entries shared with the caller), filtered and paged. */
private fun StubServer.listEntries(r: Req, me: StubUser): Reply {
    val s = store
    val owner = r.q("as")?.let { userOf(it)?.id ?: return err(404, "用户不存在") } ?: me.id
    val q = r.q("q")?.lowercase()
    val found = s.entries.filter { e ->
        e.ownerId == owner && s.canRead(me.id, e) &&
            (r.q("type") == null || e.type == r.q("type")) &&
            (r.q("folder_id") == null || e.folder_id == folderArg(r.q("folder_id"))) &&
            (r.q("exclude_folder_id") == null || e.folder_id != r.q("exclude_folder_id")) &&
            (r.q("from") == null || e.created_at.take(10) >= r.q("from")!!.take(10)) &&
            (r.q("to") == null || e.created_at.take(10) <= r.q("to")!!.take(10)) &&
            (q == null || e.title.lowercase().contains(q) || e.content.orEmpty().lowercase().contains(q))
    }
    val offset = r.q("offset")?.toIntOrNull()?.coerceAtLeast(0) ?: 0
    return ok(mapOf("results" to found.drop(offset).take(PAGE_SIZE), "total" to found.size,
        "totalBytes" to found.sumOf { s.bytesOf(it) }))
}

private fun StubServer.folderRoute(r: Req, me: StubUser): Reply? {
    val s = store
    fun own(id: String) = s.folders.firstOrNull { it.id == id && it.ownerId == me.id }
    return when {
        r.at("GET", "folders") -> {
            val type = r.q("type") ?: return err(400, "缺少 type")
            val mine = s.folders.filter { it.ownerId == me.id && it.type == type }
            val entries = s.entries.filter { it.ownerId == me.id && it.type == type }
            val parent = r.query["parent"]
            val shown = when {
                parent == null -> mine
                folderArg(parent) == null -> mine.filter { it.parentId == null }
                else -> mine.filter { it.parentId == parent }
            }
            val direct = entries.count { it.folder_id == folderArg(parent) }
            ok(mapOf("folders" to shown.map { f ->
                val tree = s.subtree(f.id)
                mapOf("id" to f.id, "name" to f.name, "parent_id" to f.parentId,
                    "count" to entries.count { it.folder_id in tree }, "is_default" to false)
            }, "defaultCount" to entries.count { it.folder_id == null }, "currentCount" to direct))
        }
        r.at("POST", "folders") -> {
            val b = r.json()
            val type = b.str("type") ?: return err(400, "缺少 type")
            val name = b.str("name")?.trim()?.takeIf { it.isNotEmpty() } ?: return err(400, "名称不能为空")
            val parent = folderArg(b.str("parent_id"))
            if (parent != null && own(parent) == null) return err(404, "上级目录不存在")
            // same name under the same parent: the existing folder is answered (as mkdir -p)
            val f = s.folders.firstOrNull { it.ownerId == me.id && it.type == type && it.parentId == parent && it.name == name }
                ?: StubFolder(newId(), me.id, type, name, parent).also { s.folders += it }
            ok(mapOf("ok" to true, "folder" to mapOf("id" to f.id, "name" to f.name, "parent_id" to f.parentId, "count" to 0)))
        }
        r.at("PUT", "folders", "*") -> {
            val f = own(r.segs[1]) ?: return err(404, "目录不存在")
            val b = r.json()
            val name = b.str("name")
            if (name != null) {
                if (name.isBlank()) return err(400, "名称不能为空")
                f.name = name.trim()
            } else {
                val parent = folderArg(b.str("parent_id"))
                if (parent != null && (own(parent) == null || parent in s.subtree(f.id))) return err(400, "无法移动到该目录")
                f.parentId = parent
            }
            ok()
        }
        r.at("DELETE", "folders", "*") -> {
            val f = own(r.segs[1]) ?: return err(404, "目录不存在")
            val tree = s.subtree(f.id)
            s.entries.filter { it.ownerId == me.id && it.folder_id in tree }.forEach { s.removeEntry(it) }
            s.folders.removeIf { it.id in tree }
            s.shares.removeIf { it.folderId in tree }
            ok()
        }
        else -> null
    }
}

private fun StubServer.shareRoute(r: Req, me: StubUser): Reply? {
    val s = store
    val admin = me.role == "admin"
    return when {
        r.at("GET", "shares") -> {
            val list = when (r.q("mode")) {
                "all" -> if (admin) s.shares else s.shares.filter { it.ownerId == me.id || it.sharedWith == null || it.sharedWith == me.id }
                else -> s.shares.filter { it.ownerId == me.id }
            }
            ok(mapOf("shares" to list.map { shareJson(it) }))
        }
        r.at("POST", "shares") -> {
            val b = r.json()
            val entryId = b.str("entry_id")?.takeIf { it.isNotBlank() }
            val folderId = b.str("folder_id")?.takeIf { it.isNotBlank() }
            val entry = entryId?.let { id -> s.entries.firstOrNull { it.id == id && it.ownerId == me.id } }
            val folder = folderId?.let { id -> s.folders.firstOrNull { it.id == id && it.ownerId == me.id } }
            if (entry == null && folder == null) return err(404, "分享内容不存在")
            val days = b.get("expires_in_days")?.asInt ?: 0
            val expires = if (days > 0) LocalDateTime.now().plusDays(days.toLong()).withNano(0).toString() else null
            val targets = ids(b.get("targets")).map { if (it == "*" || it.isBlank()) null else it }.ifEmpty { listOf(null) }
            for (t in targets) {
                if (t != null && userOf(t) == null) return err(400, "用户不存在")
                val target = t?.let { userOf(it)!!.id }
                // sharing the same thing with the same user again renews it
                s.shares.removeIf { it.ownerId == me.id && it.entryId == entryId && it.folderId == folderId && it.sharedWith == target }
                s.shares += StubShare(newId(), me.id, entry?.id, folder?.id, folder?.type ?: entry?.type, target,
                    entry?.title ?: folder!!.name, expires, now())
            }
            ok()
        }
        r.at("DELETE", "shares") -> {
            val target = r.q("target")?.let { if (it == "*") null else userOf(it)?.id ?: it }
            s.shares.removeIf { sh ->
                sh.ownerId == me.id && (r.q("entry_id") == null || sh.entryId == r.q("entry_id")) &&
                    (r.q("folder_id") == null || sh.folderId == r.q("folder_id")) &&
                    (r.q("target") == null || sh.sharedWith == target)
            }
            ok()
        }
        r.at("PUT", "shares", "*") || r.at("DELETE", "shares", "*") -> {
            if (!admin) return err(403, "仅管理员可操作")
            val sh = s.shares.firstOrNull { it.id == r.segs[1] } ?: return err(404, "分享不存在")
            if (r.method == "DELETE") { s.shares.remove(sh); return ok() }
            val b = r.json()
            b.str("shared_with")?.let { w -> sh.sharedWith = if (w == "*" || w.isBlank()) null else userOf(w)?.id ?: return err(400, "用户不存在") }
            b.get("expires_in_days")?.asInt?.let { d ->
                sh.expiresAt = if (d > 0) LocalDateTime.now().plusDays(d.toLong()).withNano(0).toString() else null
            }
            ok()
        }
        else -> null
    }
}

private fun StubServer.shareJson(sh: StubShare): Map<String, Any?> {
    val owner = userOf(sh.ownerId)
    return mapOf(
        "id" to sh.id, "owner_id" to sh.ownerId, "owner_name" to owner?.displayName, "owner_username" to owner?.username,
        "entry_id" to sh.entryId, "folder_id" to sh.folderId, "folder_type" to sh.folderType, "shared_with" to sh.sharedWith,
        "target_name" to sh.sharedWith?.let { userOf(it)?.displayName }, "title" to sh.title,
        "kind" to if (sh.entryId != null) "entry" else "folder", "expired" to sh.expired,
        "expires_at" to sh.expiresAt, "created_at" to sh.createdAt,
    )
}
