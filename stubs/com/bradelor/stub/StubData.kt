// Stand-in of the home server for tests and the start runner: the in-memory data it keeps.
// Field names follow the JSON the app reads (ApiService and data/model, data/remote); fields the
// app never sees are @Transient, so Gson leaves them out.
package com.bradelor.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

internal fun newId(): String = UUID.randomUUID().toString()
internal fun now(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

class StubEntry(
    val id: String,
    @Transient val ownerId: String,
    var type: String,
    var title: String,
    var content: String?,
    var original_path: String?,
    var metadata: JsonObject,
    var folder_id: String?,
    val created_at: String,
    var original_name: String? = null,
)

/** A folder; its count is worked out when listed. */
class StubFolder(val id: String, val ownerId: String, val type: String, var name: String, var parentId: String?)

/** A share of one entry or one folder (with its subfolders) with one user, or with all (sharedWith null). */
class StubShare(
    val id: String, val ownerId: String, val entryId: String?, val folderId: String?, val folderType: String?,
    var sharedWith: String?, var title: String, var expiresAt: String?, val createdAt: String,
) {
    val expired: Boolean get() = expiresAt?.let { LocalDateTime.parse(it).isBefore(LocalDateTime.now()) } ?: false
}

class StubRecord(
    val id: String, var kind: String, var title: String, var member: String, var dueDate: String, var birthday: String,
    var calendar: String, var leapMonth: Boolean, var remindDays: Int, var note: String, var source: String,
    val createdAt: String, var updatedAt: String,
)

class StubVault(var salt: String?, var iterations: Int?, var verifier: String?, var encKeyPw: String?,
                var encKey: String?, var reset: Boolean = false)

/** Bytes of a stored file with the owner and the entry it belongs to. */
class StubFile(val ownerId: String, val entryId: String?, val bytes: ByteArray)

internal class Store {
    val entries = mutableListOf<StubEntry>()
    val folders = mutableListOf<StubFolder>()
    val shares = mutableListOf<StubShare>()
    val records = mutableListOf<StubRecord>()
    val profiles = linkedMapOf<String, JsonObject>()          // member → profile JSON
    val dismissed = mutableMapOf<String, MutableSet<String>>() // user id → dismiss keys
    val vaults = mutableMapOf<String, StubVault>()            // user id → vault auth
    val files = mutableMapOf<String, StubFile>()              // path → bytes

    fun newEntry(owner: String, type: String, title: String, content: String?, meta: JsonObject, folder: String?) =
        StubEntry(newId(), owner, type, title, content, null, meta, folder, now()).also { entries.add(0, it) }

    /** Stores [bytes] under a fresh "files/<uuid>.<ext>" path owned by [owner]; returns the path. */
    fun putFile(owner: String, entryId: String?, bytes: ByteArray, ext: String): String {
        val e = ext.trim().removePrefix(".")
        val path = "files/${newId()}" + if (e.isNotEmpty()) ".$e" else ""
        files[path] = StubFile(owner, entryId, bytes)
        return path
    }

    /** Makes [bytes] the entry's original file, dropping the former one. */
    fun setFile(e: StubEntry, bytes: ByteArray, ext: String) {
        e.original_path?.let { files.remove(it) }
        e.original_path = putFile(e.ownerId, e.id, bytes, ext)
        e.metadata.addProperty("size", bytes.size.toLong())
    }

    fun removeEntry(e: StubEntry) {
        entries.remove(e)
        files.entries.removeIf { it.value.entryId == e.id }
        shares.removeIf { it.entryId == e.id }
    }

    /** The folder and every folder below it. */
    fun subtree(folderId: String): Set<String> {
        val out = linkedSetOf(folderId)
        var grew = true
        while (grew) grew = out.addAll(folders.filter { it.parentId in out }.map { it.id })
        return out
    }

    fun activeSharesFor(user: String) = shares.filter { !it.expired && (it.sharedWith == null || it.sharedWith == user) }

    /** The owner, or a user whom an active share of the entry or of a folder above it reaches. */
    fun canRead(user: String, e: StubEntry): Boolean = e.ownerId == user || activeSharesFor(user).any { s ->
        s.ownerId == e.ownerId && (s.entryId == e.id || (s.folderId != null && e.folder_id != null && e.folder_id in subtree(s.folderId)))
    }

    /** Bytes of the entry's files: the original file plus its attachments. */
    fun bytesOf(e: StubEntry): Long = files.values.filter { it.entryId == e.id }.sumOf { it.bytes.size.toLong() }

    fun tagsOf(e: StubEntry): List<String> =
        (e.metadata.get("tags") as? JsonArray)?.mapNotNull { runCatching { it.asString }.getOrNull() }.orEmpty()
}

internal fun today(): LocalDate = LocalDate.now()
