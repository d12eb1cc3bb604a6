package com.bradelor.app.data.repository

import android.net.Uri
import android.util.Log
import com.bradelor.app.data.AppModules
import com.bradelor.app.data.HealthSyncEntry
import com.bradelor.app.data.ReminderSyncEntry
import com.bradelor.app.data.SettingsStore
import com.bradelor.app.data.local.EntryEntity
import com.bradelor.app.data.local.FolderEntity
import com.bradelor.app.data.local.LocalFiles
import com.bradelor.app.data.local.MediaCache
import com.bradelor.app.data.model.AdminShareUpdateRequest
import com.bradelor.app.data.model.Attachment
import com.bradelor.app.data.model.CreateEntryRequest
import com.bradelor.app.data.model.CreateFolderRequest
import com.bradelor.app.data.model.CreateShareRequest
import com.bradelor.app.data.model.DeleteEntriesRequest
import com.bradelor.app.data.model.Entry
import com.bradelor.app.data.model.EntryType
import com.bradelor.app.data.model.FamilyMember
import com.bradelor.app.data.model.Folder
import com.bradelor.app.data.model.HealthProfile
import com.bradelor.app.data.model.LoginRequest
import com.bradelor.app.data.model.MedItem
import com.bradelor.app.data.model.MoveFolderRequest
import com.bradelor.app.data.model.ReminderItem
import com.bradelor.app.data.model.ReminderRecord
import com.bradelor.app.data.model.RenameFolderRequest
import com.bradelor.app.data.model.Share
import com.bradelor.app.data.model.UpdateEntryRequest
import com.bradelor.app.data.model.User
import com.bradelor.app.data.model.extOfName
import com.bradelor.app.data.reminder.ReminderScheduler
import com.bradelor.app.data.remote.ApiClient
import com.bradelor.app.data.remote.ApiService
import com.bradelor.app.data.remote.DismissReminderRequest
import com.bradelor.app.data.remote.EntriesResponse
import com.bradelor.app.data.remote.RemoteMedItem
import com.bradelor.app.data.remote.SaveHealthProfileRequest
import com.bradelor.app.data.remote.SaveReminderRecordRequest
import com.bradelor.app.data.remote.SimpleResponse
import com.bradelor.app.data.sync.RealtimeSync
import com.bradelor.app.data.sync.SyncProgress
import com.bradelor.app.util.Resource
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException

/**
 * 首页与健康成员仓库。
 */
class HomeRepository {

    /** 健康成员：加入成员并更新档案（仅本机）。 */
    suspend fun addHealthMember(name: String, age: String, gender: String, idCard: String): Resource<Unit> =
        withContext(Dispatchers.IO) {
            // The name is trimmed before any use, so " Mom " and "Mom" refer to the same member,
            // and a blank name returns Error before settings are touched.
            val n = name.trim()
            if (n.isBlank()) return@withContext Resource.Error("成员名称不能为空")
            val members = AppModules.settings.healthMembers()
            // This check keeps repeats out of the member list. An existing member is not appended
            // again, but its profile can still be updated below.
            if (n !in members) AppModules.settings.setHealthMembers(members + n)
            // The id card is uppercased so that a check letter typed in lowercase compares equal
            // to a stored uppercase value and does not count as an edit.
            val a = age.trim(); val g = gender.trim(); val id = idCard.trim().uppercase()
            // If any of the three fields is non-empty, all three are overwritten. Passing only an
            // age of "30" therefore also clears a stored gender and id card. With all three empty,
            // the profile is left as it was.
            if (a.isNotEmpty() || g.isNotEmpty() || id.isNotEmpty()) {
                val cur = AppModules.settings.healthProfile(n)
                // copy keeps cur.updatedAt, so merged differs from cur only when age, gender or id
                // card changed. The new stamp is now() cut to 16 characters, which is minute
                // precision without seconds. syncHealthProfiles uploads a profile whenever this
                // stamp differs from its snapshot.
                val merged = cur.copy(age = a, gender = g, idCard = id)
                // 仅在内容有变化时写入并刷新更新时间
                if (merged != cur) AppModules.settings.setHealthProfile(merged.copy(updatedAt = now().take(16)))
            }
            Resource.Success(Unit)
        }

    /** 某类条目流映射为 Entry 列表。 */
    fun allEntriesFlow(type: String): Flow<List<Entry>> =
        AppModules.db.entryDao().entriesByType(type).map { list -> list.map { r -> toEntry(r) } }

    /** 按 id 批量删除本机与云端条目，并清理本地文件与附件。 */
    suspend fun batchDeleteEntries(ids: List<String>): Resource<Unit> = withContext(Dispatchers.IO) {
        // An empty id list returns Success without touching the database or the network.
        if (ids.isEmpty()) return@withContext Resource.Success(Unit)
        val dao = AppModules.db.entryDao()
        // Only rows that already have a server id need a remote delete. Ids with no local row add
        // nothing here and are also skipped by the file cleanup below.
        val remoteIds = ids.mapNotNull { dao.getEntry(it)?.remoteId }
        if (remoteIds.isNotEmpty()) {
            // The session check runs only when something remote must be deleted, so purely local
            // entries can still be deleted offline.
            requireOnlineForDelete()?.let { return@withContext it }
            // The server delete runs before any local cleanup. A server error therefore returns
            // early with local rows and files untouched, and the same call can be repeated.
            when (val r = safe { api.deleteEntries(DeleteEntriesRequest(remoteIds)) }) {
                is Resource.Error -> return@withContext deleteFailed("删除失败：${r.message}")
                else -> Unit
            }
        }
        // Files are removed before the rows because the local path and attachment list are read
        // from each row. Deleting rows first would leave those files with nothing pointing at
        // them.
        ids.forEach { id -> dao.getEntry(id)?.let { e -> e.localPath?.let { LocalFiles.delete(it) }; deleteAttachmentFiles(e) } }
        dao.deleteEntries(ids)
        Resource.Success(Unit)
    }

    /** 批量打标：给若干条目追加标签（去重）。 */
    suspend fun batchTag(ids: Set<String>, addTags: List<String>): Resource<Unit> = withContext(Dispatchers.IO) {
        // Each entry goes through editEntry, so each one may make its own server update or
        // schedule its own push. An exception thrown for one id ends the loop, with earlier
        // entries already tagged.
        try {
            val dao = AppModules.db.entryDao()
            ids.forEach { id ->
                dao.getEntry(id)?.let { e ->
                    val cur = toEntry(e); val merged = (cur.tags + addTags).distinct()
                    // The empty metadata map leaves every stored metadata key as it is, and title
                    // and content are passed back unchanged, so only the tags list is replaced.
                    editEntry(id, e.title, e.content, emptyMap(), merged)
                }
            }
            Resource.Success(Unit)
        } catch (e: Exception) { Resource.Error(e.localizedMessage ?: "批量打标失败") }
    }

    // ── 基础设施 ───────────────────────────────────────────────

    internal val api: ApiService get() = ApiClient.api
    /** 带会话 cookie 的原始客户端，用于文件下载与 PDF 导出。 */
    internal val client: OkHttpClient get() = ApiClient.rawClient()
    internal val gson = Gson()

    /** 可排序的本地时间戳 "yyyy-MM-dd HH:mm:ss"。 */
    internal fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())

    /** 从 `{"error": "..."}` 错误体中取出错误信息。 */
    internal fun parseError(body: String): String? =
        runCatching { gson.fromJson(body, SimpleResponse::class.java)?.error }.getOrNull()?.takeIf { it.isNotBlank() }

    /** 云端删除需要会话；可以继续时返回 null。 */
    internal fun requireOnlineForDelete(): Resource<Unit>? =
        if (ApiClient.hasSession()) null else Resource.Error("未连接服务器，无法删除云端内容")

    internal fun deleteFailed(msg: String): Resource<Unit> = Resource.Error(msg)

    fun toEntry(e: EntryEntity): Entry {
        // Blank, null or malformed metadata JSON yields null metadata instead of throwing, so a
        // row with corrupt metadata still converts.
        val meta: Map<String, Any>? = e.metadataJson?.takeIf { it.isNotBlank() }
            ?.let { runCatching { gson.fromJson<Map<String, Any>>(it, MetaMapType().type) }.getOrNull() }
        // The constructor receives remotePath as its fifth argument. The local file path, server
        // id and synced flag are then assigned on the built object.
        return Entry(e.id, e.type, e.title, e.content, e.remotePath, meta, e.folderId, e.createdAt, e.originalName).apply {
            localFile = e.localPath
            remotePath = e.remotePath
            remoteId = e.remoteId
            synced = e.synced
        }
    }

    /** 后台推送本机改动（不等待结果）。 */
    internal fun schedulePush() {
        // The push runs on the shared background scope and the caller does not wait for it.
        // Without a session nothing is sent. Any failure is swallowed, and the rows stay unsynced
        // for the next push or sync to retry.
        background.launch {
            // Holding syncMutex keeps this push from overlapping the push and pull inside
            // syncRound, so one unsynced row is not uploaded by both at once.
            runCatching { if (ApiClient.hasSession()) syncMutex.withLock { push(NO_PUSH_PROGRESS) } }
        }
    }

    // ── 账号 ──────────────────────────────────────────────────

    /** 登录；换了账号时先清空本机上一账号的数据。 */
    suspend fun login(username: String, password: String): Resource<User> = withContext(Dispatchers.IO) {
        val r = safe { api.login(LoginRequest(username, password)) }
        // 登录接口的 401 是密码错误，不是会话过期
        clearSessionExpired()
        if (r is Resource.Error) return@withContext Resource.Error(r.message)
        val res = (r as Resource.Success).data
        // A response that carries no user counts as a failed login. The server's error text is
        // reported when present.
        val user = res.user ?: return@withContext Resource.Error(res.error ?: "登录失败")
        val settings = AppModules.settings
        // Local data is wiped only when a previous user id is recorded and it differs from the new
        // one. The first login on a device (lastUserId null) keeps existing data, and so does a
        // repeat login by the same user.
        if (settings.lastUserId != null && settings.lastUserId != user.id) wipeLocalForAccountSwitch(settings)
        settings.lastUserId = user.id
        // The session flag is set only after any wipe has finished and the new user id is stored.
        ApiClient.setSessionFlag(true)
        Resource.Success(user)
    }

    /** 退出登录：服务端结果不影响本机清理。 */
    suspend fun logout(): Resource<Unit> = withContext(Dispatchers.IO) {
        // The server logout result is captured, and local logout then runs whatever that result
        // was. The captured result is what gets returned, so a network failure still signs the
        // user out locally but reports Error.
        val r = safe { api.logout(); Unit }
        ApiClient.logoutLocal()
        r
    }

    suspend fun me(): Resource<User?> = withContext(Dispatchers.IO) { safe { api.me().user } }

    suspend fun listUsers(): Resource<List<FamilyMember>> = withContext(Dispatchers.IO) { safe { api.listUsers().users } }

    // ── 条目 ──────────────────────────────────────────────────

    suspend fun getEntry(id: String): Resource<Entry> = withContext(Dispatchers.IO) {
        AppModules.db.entryDao().getEntry(id)?.let { Resource.Success(toEntry(it)) } ?: Resource.Error("条目不存在")
    }

    /** 某目录（null 或 "default" = 默认目录）下的条目流。 */
    fun entriesFlow(type: String, folderId: String?): Flow<List<Entry>> =
        AppModules.db.entryDao().entriesInFolder(type, folderId?.takeIf { it != "default" })
            .map { list -> list.map { toEntry(it) } }

    /**
     * first() takes the flow's current emission, which turns the live query into a one-off list.
     */
    suspend fun entriesInFolderSnapshot(type: String, folderId: String?): List<Entry> = entriesFlow(type, folderId).first()

    fun searchAll(q: String, tab: String): Flow<List<Entry>> = searchAllBody(q, tab)

    suspend fun createMetaEntry(type: String, title: String, content: String?, metadata: Map<String, Any>, folderId: String?): Resource<Entry> =
        withContext(Dispatchers.IO) { createMetaEntryBody(type, title, content, metadata, folderId) }

    suspend fun createFilesEntry(
        type: String, title: String, folderId: String?, attachments: List<Attachment>,
        content: String?, metadata: Map<String, Any>, id: String,
    ): Resource<Entry> = withContext(Dispatchers.IO) { createFilesEntryBody(type, title, folderId, attachments, content, metadata, id) }

    /** 导入单个文件为条目（供导入页逐个调用）。 */
    suspend fun createFileEntry(
        bytes: ByteArray, type: String, ext: String, metadata: Map<String, Any?>, tags: List<String>,
        title: String, content: String?, originalName: String, folderId: String,
    ): Resource<Entry> = withContext(Dispatchers.IO) {
        createFileEntryBody(bytes, type, ext, metadata, tags, title, content, originalName, folderId)
    }

    suspend fun createVaultEntry(blob: String, folderId: String?): Resource<Entry> =
        withContext(Dispatchers.IO) { createVaultEntryBody(blob, folderId) }

    /**
     * The whole metadata is replaced by a single "vault" key holding the blob, so any other
     * metadata keys are dropped. Title and content stay as they were.
     */
    suspend fun editVaultEntry(id: String, blob: String, folderId: String?): Resource<Entry> = withContext(Dispatchers.IO) {
        val dao = AppModules.db.entryDao()
        val e = dao.getEntry(id) ?: return@withContext Resource.Error("条目不存在")
        val next = e.copy(folderId = folderId, metadataJson = gson.toJson(mapOf("vault" to blob)), synced = false)
        dao.updateEntry(next)
        // The row was marked unsynced in the step above, so this background push picks it up.
        schedulePush()
        Resource.Success(toEntry(next))
    }

    /**
     * 编辑条目：metadata 与原有 metadata 合并（批量打标只传空 map），tags 整体替换。
     * 已上云的条目在线时立即更新云端，否则留待下次推送。
     */
    suspend fun editEntry(id: String, title: String, content: String?, metadata: Map<String, Any>, tags: List<String>): Resource<Entry> =
        withContext(Dispatchers.IO) {
            val dao = AppModules.db.entryDao()
            val cur = dao.getEntry(id) ?: return@withContext Resource.Error("条目不存在")
            // Null or unparsable metadata starts from an empty map, so corrupt JSON is replaced
            // instead of failing the edit.
            val meta: MutableMap<String, Any?> = cur.metadataJson
                ?.let { runCatching { gson.fromJson<MutableMap<String, Any?>>(it, MutableMetaMapType().type) }.getOrNull() }
                ?: mutableMapOf()
            // Incoming keys overwrite stored ones and all other keys stay. Example: stored {color:
            // red, size: S} merged with {size: L} gives {color: red, size: L}.
            meta.putAll(metadata)
            // An empty tags list removes the key entirely rather than storing an empty array.
            if (tags.isEmpty()) meta.remove("tags") else meta["tags"] = tags
            // synced is set to false first. Every path below that does not confirm a server update
            // therefore leaves the row queued for a push.
            var next = cur.copy(title = title, content = content, metadataJson = gson.toJson(meta), synced = false)
            // An immediate server update happens only for rows with a server id while a session
            // exists. An exception from sendEntryUpdate is swallowed and the row falls back to the
            // queued push. serverMeta strips local-only attachment data before sending.
            if (cur.remoteId != null && ApiClient.hasSession() && runCatching { sendEntryUpdate(cur, next, serverMeta(meta), tags) }.isSuccess) {
                next = next.copy(synced = true)
            }
            dao.updateEntry(next)
            // A push is scheduled only when the immediate update did not happen.
            if (!next.synced) schedulePush()
            Resource.Success(toEntry(next))
        }

    /** 只改标题，云端在下次推送时更新。 */
    suspend fun updateEntryLocal(id: String, title: String): Resource<Unit> = withContext(Dispatchers.IO) {
        val dao = AppModules.db.entryDao()
        val e = dao.getEntry(id) ?: return@withContext Resource.Error("条目不存在")
        // Marking the row unsynced is what makes the later push send the new title.
        dao.updateEntry(e.copy(title = title, synced = false))
        schedulePush()
        Resource.Success(Unit)
    }

    suspend fun deleteEntry(id: String): Resource<Unit> = withContext(Dispatchers.IO) { deleteEntryBody(id) }

    suspend fun deleteVisitEntry(id: String): Resource<Unit> = withContext(Dispatchers.IO) {
        coroutineScope { deleteVisitEntryBody(this, id) }
    }

    /** 移动条目到目录（null 或 "default" = 默认目录）；云端按服务端 id 移动。 */
    suspend fun moveEntries(ids: List<String>, folderId: String?): Resource<Unit> =
        withContext(Dispatchers.IO) { moveEntriesBody(ids, folderId?.takeIf { it != "default" }) }

    // ── 目录 ──────────────────────────────────────────────────

    /**
     * 某类的全部目录（含子目录，数量含子孙目录）。不在任何目录里的条目归在默认目录（id "default"）下，
     * 有这样的条目时它排在最前。
     */
    suspend fun listFolders(type: String): Resource<FolderList> = withContext(Dispatchers.IO) {
        val dao = AppModules.db.entryDao()
        // The folder list is a one-off snapshot taken from the flow's first emission.
        val all = dao.folders(type).first()
        // Per-folder counts from the DAO become a folderId to count map and go through
        // recursiveFolderCounts. A folder missing from its result shows 0.
        val rolled = recursiveFolderCounts(all, dao.folderCounts(type).associate { it.folderId to it.cnt })
        val loose = dao.defaultCount(type)
        // The default pseudo-folder appears only when at least one entry of this type has no
        // folder. Its display name comes from settings, which is why renameDefaultFolder changes
        // it.
        val default = if (loose > 0) listOf(Folder("default", defaultFolderName(type), null, loose, isDefault = true)) else emptyList()
        Resource.Success(FolderList(default + all.map { Folder(it.id, it.name, it.parentId, rolled[it.id] ?: 0) }, loose, 0))
    }

    suspend fun listSubfolders(type: String, parentId: String?): Resource<FolderList> =
        withContext(Dispatchers.IO) { listSubfoldersBody(type, parentId) }

    suspend fun folderStats(type: String, ids: List<String>): Map<String, FolderStat> = folderStatsBody(type, ids)

    suspend fun createFolder(type: String, name: String, parentId: String? = null): Resource<Folder> =
        withContext(Dispatchers.IO) { createFolderBody(type, name, parentId) }

    /** 本机改名；已上云的目录在线时同时改云端。 */
    suspend fun renameFolder(id: String, name: String): Resource<Unit> = withContext(Dispatchers.IO) {
        // The local rename runs first. The server is asked only when the rename succeeded, the
        // folder has a server id in folderMap, and a session exists.
        val r = RenameFolderTask(id, name, this@HomeRepository)()
        val remote = AppModules.settings.folderMap()[id]
        if (r is Resource.Success && remote != null && ApiClient.hasSession()) {
            // In that case the server call's result becomes the return value. A server failure
            // therefore reports Error even though the local name has already changed. In every
            // other case the local result is returned.
            safe { api.renameFolder(remote, RenameFolderRequest(name)); Unit }
        } else r
    }

    suspend fun renameDefaultFolder(type: String, name: String): Resource<Unit> = RenameDefaultFolderTask(name, type)()

    fun defaultFolderName(type: String): String = AppModules.settings.defaultFolderName(type)

    suspend fun deleteFolder(id: String): Resource<Unit> = withContext(Dispatchers.IO) { deleteFolderBody(id) }

    suspend fun deleteDefaultFolder(type: String): Resource<Unit> = withContext(Dispatchers.IO) { deleteDefaultFolderBody(type) }

    /** 删除云端目录；404 视为已删除。 */
    internal suspend fun deleteRemoteFolderTolerant(remoteId: String): Boolean =
        runCatching { api.deleteFolder(remoteId) }.let { it.isSuccess || (it.exceptionOrNull() as? HttpException)?.code() == 404 }

    /** 返回本机目录对应的云端目录 id，没有时先在云端建（父目录优先）；失败返回 null。 */
    suspend fun ensureRemoteFolderFor(type: String, localFolderId: String): String? = withContext(Dispatchers.IO) {
        val settings = AppModules.settings
        // A stored mapping is returned at once, with no network call.
        settings.folderMap()[localFolderId]?.let { return@withContext it }
        val f = AppModules.db.entryDao().getFolder(localFolderId) ?: return@withContext null
        // Recursion creates ancestors first, so each folder is created under its server parent. If
        // any ancestor fails, null is returned all the way up the chain. Example: C under B under
        // A, none mapped, creates A, then B under A's server id, then C.
        val parent = f.parentId?.let { ensureRemoteFolderFor(type, it) ?: return@withContext null }
        val r = safe { api.createFolder(CreateFolderRequest(type, f.name, parent)) }
        // A failed call, or a reply with no folder id, yields null and records nothing.
        val remoteId = (r as? Resource.Success)?.data?.folder?.id ?: return@withContext null
        // Both directions are stored. folderMap maps local to server, and remoteFolderMap maps
        // server to local. pullFolders reads remoteFolderMap, so it recognises this folder instead
        // of creating a second local copy.
        settings.setFolderMap(settings.folderMap().apply { put(localFolderId, remoteId) })
        settings.setRemoteFolderMap(settings.remoteFolderMap().apply { put(remoteId, localFolderId) })
        remoteId
    }

    /** 按内容去掉目录里重复的照片（保留最早的一张）；返回（删除数，本机无文件无法比对数）。 */
    suspend fun dedupeFolder(type: String, folderId: String?): Pair<Int, Int> = withContext(Dispatchers.IO) {
        // "default" is mapped to null, meaning the folderless entries, as in entriesFlow. The
        // extension is taken from the original name, else the local path, else the remote path.
        // Sorting by the createdAt string puts the oldest first, so the first copy of each content
        // is the one kept.
        val rows = AppModules.db.entryDao().entriesInFolder(type, folderId?.takeIf { it != "default" }).first()
            .filter { extOfName(it.originalName ?: it.localPath ?: it.remotePath) in Attachment.IMAGE_EXTS }
            .sortedBy { it.createdAt }
        val seen = HashSet<String>()
        val dupes = mutableListOf<String>()
        var skipped = 0
        for (e in rows) {
            // Rows without an existing local file are counted as skipped and are not compared.
            // Nothing is downloaded for them.
            val f = e.localPath?.let(::File)?.takeIf { it.exists() }
            if (f == null) { skipped++; continue }
            // HashSet.add returns false when the hash is already present, which marks this later
            // entry as a duplicate. The whole file is read into memory to hash it.
            if (!seen.add(sha256Hex(f.readBytes()))) dupes += e.id
        }
        // Deletion goes through batchDeleteEntries, so duplicates with server ids are removed on
        // the server too. If that call returns Error, the method reports 0 deleted alongside the
        // skipped count.
        if (dupes.isEmpty() || batchDeleteEntries(dupes) is Resource.Error) 0 to skipped else dupes.size to skipped
    }

    /**
     * The digest is joined byte by byte through HEX_BYTE. uploadSingle looks this same string up
     * in the server's content hash map.
     */
    private fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("", transform = HEX_BYTE)

    // ── 文件与附件 ────────────────────────────────────────────

    /** 保存到手机「下载/BradeLor」（subDir 为其下的子目录）。 */
    suspend fun downloadEntryToPhone(id: String, subDir: String = ""): Resource<Pair<String, Long>> =
        withContext(Dispatchers.IO) { downloadEntryToPhoneBody(id, if (subDir.isBlank()) "BradeLor" else "BradeLor/$subDir") }

    /**
     * coroutineScope hands downloadBytesBody a scope tied to this call. Any child work it starts
     * finishes or is cancelled together with the call.
     */
    internal suspend fun downloadBytes(path: String?, asUser: String?): Resource<ByteArray> =
        withContext(Dispatchers.IO) { coroutineScope { downloadBytesBody(this, path, asUser) } }

    internal suspend fun downloadToStream(path: String, out: OutputStream): Resource<Long> = downloadToStreamBody(path, out)

    /** 条目主文件的本机路径，没有时从云端下载进缓存。 */
    suspend fun ensureLocal(entryId: String): Resource<String> = withContext(Dispatchers.IO) {
        val dao = AppModules.db.entryDao()
        val e = dao.getEntry(entryId) ?: return@withContext Resource.Error("条目不存在")
        // A stored local path is reused only if the file still exists. The access time, in epoch
        // millis, is recorded before returning.
        e.localPath?.takeIf { LocalFiles.exists(it) }?.let {
            dao.touchAccess(e.id, System.currentTimeMillis())
            return@withContext Resource.Success(it)
        }
        // A null or blank remote path means there is nothing to fetch.
        val remote = e.remotePath?.takeIf { it.isNotBlank() } ?: return@withContext Resource.Error("「${e.title}」没有可用的文件")
        when (val r = downloadBytes(remote, null)) {
            is Resource.Success -> {
                val path = LocalFiles.save(e.id, e.type, r.data, extOfName(e.originalName ?: remote))
                // The new path and access time are stored together, so later calls take the local
                // branch.
                dao.setLocalPath(e.id, path, System.currentTimeMillis())
                Resource.Success(path)
            }
            is Resource.Error -> Resource.Error(r.message)
            else -> Resource.Error("下载失败")
        }
    }

    /** 附件的本机路径：本地副本优先，其次下载到缓存。 */
    suspend fun ensureLocalAttachment(entryId: String, a: Attachment): Resource<String> = withContext(Dispatchers.IO) {
        // An attachment that already has an existing local copy returns without reading the entry.
        a.local?.takeIf { LocalFiles.exists(it) }?.let { return@withContext Resource.Success(it) }
        val e = AppModules.db.entryDao().getEntry(entryId) ?: return@withContext Resource.Error("条目不存在")
        // A missing or blank path, or one equal to the entry's own main file, is handed to
        // ensureLocal. The main file is therefore cached once under the entry id rather than a
        // second time.
        val path = a.path?.takeIf { it.isNotBlank() && it != e.remotePath } ?: return@withContext ensureLocal(entryId)
        // The cache name joins the entry id with the unsigned hash of the remote path, giving each
        // attachment of one entry its own stable file. toUInt avoids a minus sign; for example, a
        // hash of -1 becomes 4294967295.
        val target = LocalFiles.target("${e.id}__${path.hashCode().toUInt()}", e.type, a.ext ?: extOfName(path))
        // An existing target file is taken as the cached copy and is not downloaded again.
        if (target.exists()) return@withContext Resource.Success(target.absolutePath)
        when (val r = downloadBytes(path, null)) {
            is Resource.Success -> { target.writeBytes(r.data); Resource.Success(target.absolutePath) }
            is Resource.Error -> Resource.Error(r.message)
            else -> Resource.Error("下载失败")
        }
    }

    /** 替换条目主文件：先存本机，已上云的条目再替换云端文件。 */
    suspend fun replaceEntryFile(entryId: String, bytes: ByteArray, ext: String, originalName: String?): Resource<Entry> =
        withContext(Dispatchers.IO) {
            val dao = AppModules.db.entryDao()
            val cur = dao.getEntry(entryId) ?: return@withContext Resource.Error("条目不存在")
            // The new bytes are saved locally before anything touches the server.
            val path = LocalFiles.save(cur.id, cur.type, bytes, ext)
            // The old file is deleted only when its path differs from the new one, for example
            // after an extension change. Deleting an equal path would remove the file just saved.
            if (cur.localPath != path) LocalFiles.delete(cur.localPath)
            val next = cur.copy(localPath = path, originalName = originalName ?: cur.originalName, lastAccessAt = System.currentTimeMillis())
            dao.updateEntry(next)
            // An entry never uploaded only schedules a push, which will upload the new file. An
            // uploaded entry has its server file replaced now. A failure there returns Error while
            // the local replacement stays in place.
            if (cur.remoteId == null) schedulePush()
            else runCatching { ReplaceEntryFileTask(this@HomeRepository, next, ext, bytes, dao, path)() }
                .onFailure { return@withContext Resource.Error("替换云端文件失败：${it.localizedMessage ?: "网络错误"}") }
            // The row is read again because the replace task may have written to it. next is the
            // fallback when the row is gone.
            Resource.Success(toEntry(dao.getEntry(entryId) ?: next))
        }

    /**
     * The call is fully qualified so it reaches the package-level stageAttachments of the same
     * name instead of recursing into this member.
     */
    suspend fun stageAttachments(entryId: String, type: String, startSlot: Int, uris: List<Uri>): Pair<List<Attachment>, String?> =
        withContext(Dispatchers.IO) { com.bradelor.app.data.repository.stageAttachments(uris, entryId, type, startSlot) }

    /**
     * Qualified for the same reason, so the package-level stageLocationPhotos is called rather
     * than this member.
     */
    suspend fun stageLocationPhotos(entryId: String, type: String, startSlot: Int, uris: List<Uri>): Pair<List<Attachment>, String?> =
        withContext(Dispatchers.IO) { com.bradelor.app.data.repository.stageLocationPhotos(uris, entryId, type, startSlot) }

    /** 把只在本机的附件上传到云端条目，记下云端路径。 */
    suspend fun syncAttachments(entryId: String): Resource<Unit> = uploadStaged(entryId, "attachments", null)

    /**
     * Location photos are uploaded into the "location" bucket. General attachments are uploaded
     * with a null bucket.
     */
    suspend fun syncLocationPhotos(entryId: String): Resource<Unit> = uploadStaged(entryId, "locationPhotos", "location")

    private suspend fun uploadStaged(entryId: String, key: String, bucket: String?): Resource<Unit> = withContext(Dispatchers.IO) {
        val dao = AppModules.db.entryDao()
        val e = dao.getEntry(entryId) ?: return@withContext Resource.Error("条目不存在")
        // 条目本身还没上云：推送时会连同附件一起上传
        val remoteId = e.remoteId ?: return@withContext Resource.Success(Unit)
        val entry = toEntry(e)
        // For attachments, the list is used only when metadata has an "attachments" key. Otherwise
        // it is empty and nothing is uploaded, even if entry.attachments yields items.
        val list = if (key == "attachments") entry.attachments.takeIf { entry.metadata?.containsKey(key) == true } ?: emptyList()
                   else entry.locationPhotos
        var failed: String? = null
        val out = list.map { a ->
            val local = a.local
            // Items that already have a server path, or that lack a local file, pass through
            // unchanged. Only local-only items are uploaded.
            if (!a.path.isNullOrBlank() || local == null) a else runCatching {
                val up = api.addAttachment(remoteId, a.displayName, a.ext ?: extOfName(local),
                    File(local).readBytes().toRequestBody(OCTET_STREAM), bucket).entry
                // The last item in the returned entry's list under this key is read as the one
                // just added. Its path and thumb are copied, and any missing value keeps the old
                // one.
                val added = (up?.metadata?.get(key) as? List<*>)?.lastOrNull() as? Map<*, *>
                a.copy(path = added?.get("path") as? String ?: a.path, thumb = added?.get("thumb") as? String ?: a.thumb)
            }.getOrElse { failed = it.localizedMessage ?: "上传附件失败"; a }
        }
        // The write happens only when some item changed. The row is read again first, so only this
        // key's list is replaced within its current metadata.
        if (out != list) dao.getEntry(entryId)?.let { dao.updateEntry(it.copy(metadataJson = metaJsonWith(it.metadataJson, key, out))) }
        failed?.let { Resource.Error(it) } ?: Resource.Success(Unit)
    }

    /** 删除云端附件并从本机 metadata 中去掉。 */
    suspend fun removeAttachment(entryId: String, a: Attachment) = removeStaged(entryId, a, "attachments") {
        RemoveAttachmentCall(this, it, a)()
    }

    suspend fun removeLocationPhoto(entryId: String, a: Attachment) = removeStaged(entryId, a, "locationPhotos") {
        RemoveLocationPhotoCall(this, it, a)()
    }

    private suspend fun removeStaged(entryId: String, a: Attachment, key: String, call: suspend (String) -> Unit) =
        withContext(Dispatchers.IO) {
            val dao = AppModules.db.entryDao()
            // A missing entry returns quietly without any server call.
            val e = dao.getEntry(entryId) ?: return@withContext
            // The server call runs first, and only when the entry has a server id. If it throws,
            // the method stops and local metadata keeps the item.
            e.remoteId?.let { call(it) }
            val list = toEntry(e).let { if (key == "attachments") it.attachments else it.locationPhotos }
            // Items are matched by path, and the rewritten list goes back under the same key.
            dao.updateEntry(e.copy(metadataJson = metaJsonWith(e.metadataJson, key, list.filterNot { it.path == a.path })))
        }

    /** 删除本机附件文件（不动云端）。 */
    fun deleteAttachment(localPath: String) = LocalFiles.delete(localPath)

    /** 删除条目 metadata 中附件与定位照片的本机文件。 */
    internal fun deleteAttachmentFiles(e: EntryEntity) {
        // Location photos are always included. Attachments are included only when metadata has an
        // "attachments" key, the same rule uploadStaged uses. Only each item's local file is
        // deleted.
        val entry = toEntry(e)
        (entry.locationPhotos + if (entry.metadata?.containsKey("attachments") == true) entry.attachments else emptyList())
            .forEach { LocalFiles.delete(it.local) }
    }

    /** 健康档案照片存入本机，返回路径。 */
    suspend fun saveAttachments(uris: List<Uri>): List<String> =
        withContext(Dispatchers.IO) { com.bradelor.app.data.repository.saveAttachments(uris, "health") }

    suspend fun cacheAttachmentForPreview(remotePath: String?, fileName: String?, asUser: String?): Resource<String> =
        withContext(Dispatchers.IO) { cacheAttachmentForPreviewBody(remotePath, fileName, asUser) }

    suspend fun exportHealthPdf(member: String): Resource<File> = withContext(Dispatchers.IO) { exportHealthPdfBody(member) }

    internal fun metaJsonWithAttachments(metaJson: String?, atts: List<Attachment>): String? =
        metaJsonWith(metaJson, "attachments", atts)

    private fun metaJsonWith(metaJson: String?, key: String, atts: List<Attachment>): String {
        // Missing or malformed JSON starts from an empty map, which drops any old keys. Otherwise
        // only this one key is replaced. Example: {note: x, attachments: [old]} with one new
        // attachment gives {note: x, attachments: [its map]}.
        val m: MutableMap<String, Any?> = metaJson
            ?.let { runCatching { gson.fromJson<MutableMap<String, Any?>>(it, MutableMetaMapType().type) }.getOrNull() }
            ?: mutableMapOf()
        m[key] = atts.map { it.toMetadataMap() }
        return gson.toJson(m)
    }

    /** 在 metadata 中给云端路径为 remotePath 的附件记上本机路径。 */
    internal fun metaJsonWithLocal(metaJson: String?, remotePath: String?, localPath: String?): String? {
        // Any null input returns metaJson unchanged, and so does unparsable JSON on the next step.
        if (metaJson == null || remotePath == null || localPath == null) return metaJson
        val m: MutableMap<String, Any?> = runCatching { gson.fromJson<MutableMap<String, Any?>>(metaJson, MutableMetaMapType().type) }
            .getOrNull() ?: return metaJson
        // Only the "attachments" list is updated; location photos are left as they are.
        val atts = m["attachments"] as? List<*> ?: return metaJson
        // Each matching map is replaced by a new map with "local" added, and other items pass
        // through. Example: [{path: p1}, {path: p2}] with remotePath p2 and localPath /c/f becomes
        // [{path: p1}, {path: p2, local: /c/f}].
        m["attachments"] = atts.map { a -> if (a is Map<*, *> && a["path"] == remotePath) a + ("local" to localPath) else a }
        return gson.toJson(m)
    }

    /** 下载条目文件进本机缓存，返回路径；失败返回 null。 */
    internal suspend fun pullBinary(localId: String, type: String, remotePath: String): String? =
        (downloadBytes(remotePath, null) as? Resource.Success)?.let { LocalFiles.save(localId, type, it.data, extOfName(remotePath)) }

    internal fun inDateRange(createdAt: String?, from: String, to: String): Boolean {
        // The first ten characters are the date part of a "yyyy-MM-dd HH:mm:ss" stamp. A null
        // stamp returns false.
        val d = createdAt?.take(10) ?: return false
        // Zero-padded dates sort correctly as strings, so plain string comparison works here and
        // both ends are inclusive. from and to must be in the same "yyyy-MM-dd" form.
        return d >= from && d <= to
    }

    // ── 健康 ──────────────────────────────────────────────────

    fun healthMembers(): List<String> = AppModules.settings.healthMembers()

    fun healthProfile(name: String): HealthProfile = AppModules.settings.healthProfile(name)

    fun saveHealthProfile(p: HealthProfile): Resource<Unit> = saveHealthProfileBody(p)

    /** 移除成员与其档案；云端档案在下次同步时删除。 */
    fun removeHealthMember(name: String): Resource<Unit> {
        val s = AppModules.settings
        s.setHealthMembers(s.healthMembers() - name)
        s.deleteHealthProfile(name)
        // The name is queued for server deletion. syncHealthProfiles sends the delete and, until
        // it succeeds, skips this member in the server's profiles and member list.
        s.setPendingDeleteProfiles(s.pendingDeleteProfiles().apply { add(name) })
        return Resource.Success(Unit)
    }

    /** 健康档案同步：补发待删成员，上传本机改过的档案，再采用云端较新的档案；返回变更数。 */
    internal suspend fun syncHealthProfiles(): Int {
        val s = AppModules.settings
        // For each member, the snapshot holds the local and server updatedAt seen at the last
        // sync, in that order.
        val snap = s.healthSyncSnapshot()
        var n = 0
        val pending = s.pendingDeleteProfiles()
        // Each queued delete is tried on its own. Successes leave the queue and the snapshot, and
        // failures stay for the next sync. toList copies the queue so it can be changed during the
        // loop.
        for (m in pending.toList()) if (runCatching { api.deleteHealthProfile(m) }.isSuccess) { pending.remove(m); snap.remove(m); n++ }
        // The queue is saved before uploads begin, so completed deletes are not sent again if a
        // later step throws.
        s.setPendingDeleteProfiles(pending)
        for (m in s.healthMembers()) {
            val p = s.healthProfile(m)
            // A profile is not sent if it was never edited (blank stamp) or is unchanged since its
            // last upload (stamp equals the snapshot's local one).
            if (p.updatedAt.isBlank() || snap[m]?.localUpdatedAt == p.updatedAt) continue
            val req = SaveHealthProfileRequest(p.age, p.gender, p.idCard, p.birthday, p.meds.map { RemoteMedItem(it.name, it.photos) },
                p.chronic, p.cautions, p.allergies, p.bloodType, p.updatedAt)
            // Unlike deletes, an upload error is not caught here and ends the method. The snapshot
            // records the local stamp together with the stamp the server returned.
            snap[m] = HealthSyncEntry(p.updatedAt, api.saveHealthProfile(m, req).profile?.updatedAt)
            n++
        }
        val remote = api.healthProfiles()
        for (rp in remote.profiles) {
            val e = snap[rp.member]
            // 云端未变，或本机有尚未上传的改动时跳过
            if (rp.member in pending || e?.remoteUpdatedAt == rp.updatedAt) continue
            // A local stamp that differs from the one recorded at the last sync means there are
            // local edits not yet uploaded, so the server copy is not applied. Example: snapshot
            // local stamp T1 and profile now at T2 means the local profile is kept.
            if (e != null && s.healthProfile(rp.member).updatedAt != e.localUpdatedAt) continue
            // The server profile replaces the local one wholesale, including its updatedAt.
            s.setHealthProfile(HealthProfile(rp.member, rp.age, rp.gender, rp.idCard, rp.birthday, rp.meds.map { MedItem(it.text, it.photos) },
                rp.chronic, rp.cautions, rp.allergies, rp.bloodType, rp.updatedAt))
            // Both stamps are set to the server's value, so the next run neither uploads this
            // profile nor applies the same server copy again.
            snap[rp.member] = HealthSyncEntry(rp.updatedAt, rp.updatedAt)
            n++
        }
        // Server members are added to the local list, except those still queued for deletion.
        s.setHealthMembers(s.healthMembers() + remote.members.filter { it !in pending })
        s.setHealthSyncSnapshot(snap)
        return n
    }

    internal suspend fun syncProfiles(): Int = syncHealthProfiles()

    // ── 提醒 ──────────────────────────────────────────────────

    suspend fun reminders(): Resource<List<ReminderItem>> = RemindersLoader().load()

    suspend fun dismissReminderOnline(key: String): Resource<Unit> = withContext(Dispatchers.IO) {
        coroutineScope { dismissReminderOnlineBody(this, key) }
    }

    suspend fun deleteReminderRecord(id: String): Resource<Unit> = withContext(Dispatchers.IO) { deleteReminderRecordBody(id) }

    /**
     * Any result that is not an Error counts as success.
     */
    suspend fun deleteReminder(id: String): Result<Unit> = when (val r = deleteReminderRecord(id)) {
        is Resource.Error -> Result.failure(IllegalStateException(r.message))
        else -> Result.success(Unit)
    }

    /** 本机提醒记录（同步时与云端对齐）。 */
    suspend fun getReminders(): Result<List<ReminderRecord>> = withContext(Dispatchers.IO) {
        runCatching { AppModules.settings.reminderRecords().toList() }
    }

    /** 保存提醒记录（id 为空即新建）：在线时先存云端，离线时先存本机、下次同步时推送。 */
    suspend fun saveReminderRecord(rec: ReminderRecord): Resource<ReminderRecord> = withContext(Dispatchers.IO) {
        val s = AppModules.settings
        // A blank id gets a new UUID, and a blank createdAt is set to now. updatedAt is always
        // refreshed, so a record saved only locally differs from its snapshot stamp and
        // syncReminders pushes it later.
        var r = rec.copy(id = rec.id.ifBlank { UUID.randomUUID().toString() }, createdAt = rec.createdAt.ifBlank { now() }, updatedAt = now())
        if (ApiClient.hasSession()) {
            // pushReminder writes into this snapshot copy, which is stored only after the push
            // succeeded.
            val snap = s.reminderSyncSnapshot()
            try {
                r = pushReminder(r, snap)
                s.setReminderSyncSnapshot(snap)
            } catch (e: HttpException) {
                // A 401 flags the session as expired. The message is read from an {"error": ...}
                // body when possible; otherwise the HTTP code is shown.
                if (e.code() == 401) markSessionExpired()
                val msg = runCatching { e.response()?.errorBody()?.string()?.let { parseError(it) } }.getOrNull()
                // An HTTP error returns without saving the record locally. A connection failure,
                // in contrast, falls through to the local save.
                return@withContext Resource.Error(msg ?: "保存失败 (${e.code()})")
            } catch (e: IOException) {
                // 连不上服务端：记录留在本机，下次同步时推送
            }
        }
        // This is an upsert by id: any record with the same id is removed and r is appended. After
        // a successful push, r is the server's copy.
        s.setReminderRecords(s.reminderRecords().filterNot { it.id == r.id } + r)
        // Rescheduling errors are ignored because the save itself has already succeeded.
        runCatching { ReminderScheduler.scheduleAll(AppModules.appContext) }
        Resource.Success(r)
    }

    /** 推送一条记录（快照里没有即新建），返回云端记录并记入快照。 */
    private suspend fun pushReminder(r: ReminderRecord, snap: MutableMap<String, ReminderSyncEntry>): ReminderRecord {
        val req = SaveReminderRecordRequest(r.kind, r.title, r.member, r.dueDate, r.birthday, r.calendar, r.leapMonth,
            r.remindDays, r.note, r.source, r.updatedAt, r.id)
        // A record absent from the snapshot has never been confirmed by the server, so it is
        // created; otherwise it is updated by id. A reply without a record falls back to the local
        // one.
        val saved = (if (snap[r.id] == null) api.saveReminderRecord(req) else api.updateReminderRecord(r.id, req)).record ?: r
        // Both stamps are set to the saved record's updatedAt, so syncReminders treats the record
        // as unchanged until it is edited again.
        snap[saved.id] = ReminderSyncEntry(saved.updatedAt, saved.updatedAt)
        return saved
    }

    /** 提醒同步：补发忽略与本机改动，再以云端记录为准（未推送成功的本机记录保留）；返回变更数。 */
    internal suspend fun syncReminders(): Int {
        val s = AppModules.settings
        val snap = s.reminderSyncSnapshot()
        val dismissed = s.pendingDismissReminders()
        // Each queued dismissal is sent on its own, and only the ones that failed stay queued.
        val sent = dismissed.filter { k -> runCatching { api.dismissReminder(DismissReminderRequest(k)) }.isSuccess }
        s.setPendingDismissReminders(dismissed - sent.toSet())
        var n = 0
        // A record whose updatedAt equals its snapshot local stamp is unchanged and skipped. Any
        // other record is pushed and counted, and a failed push keeps the local record as it was.
        val local = s.reminderRecords().map { r ->
            if (snap[r.id]?.localUpdatedAt == r.updatedAt) r
            else runCatching { pushReminder(r, snap) }.getOrNull()?.also { n++ } ?: r
        }
        val remote = api.reminderRecords().items
        // The result is every server record, plus local records that were never confirmed (no
        // snapshot entry) and are not on the server, so records created offline survive. A record
        // that is in the snapshot but missing from the server is dropped as deleted remotely.
        val merged = remote + local.filter { l -> snap[l.id] == null && remote.none { it.id == l.id } }
        // This counts server records that have no equal local record, so both new and changed
        // records are counted.
        n += remote.count { it !in local }
        // The snapshot is cut down to ids the server still has, then refreshed with the server's
        // stamps.
        snap.keys.retainAll(remote.map { it.id }.toSet())
        remote.forEach { snap[it.id] = ReminderSyncEntry(it.updatedAt, it.updatedAt) }
        s.setReminderRecords(merged)
        s.setReminderSyncSnapshot(snap)
        // The server's dismissed keys are merged into settings, and any failure here is ignored.
        runCatching { api.reminders().dismissed?.let { s.mergeServerDismissReminders(it) } }
        runCatching { ReminderScheduler.scheduleAll(AppModules.appContext) }
        return n
    }

    // ── 分享 ──────────────────────────────────────────────────

    suspend fun listShares(mode: String): Resource<List<Share>> = withContext(Dispatchers.IO) { safe { api.listShares(mode).shares } }

    suspend fun createShare(entryId: String?, folderId: String?, targets: List<String>, days: Int): Resource<Unit> =
        withContext(Dispatchers.IO) { safe { api.createShare(CreateShareRequest(entryId, folderId, targets, days)); Unit } }

    suspend fun revokeShare(entryId: String?, folderId: String?, target: String?): Resource<Unit> =
        withContext(Dispatchers.IO) { safe { api.revokeShare(entryId, folderId, target); Unit } }

    suspend fun adminUpdateShare(id: String, sharedWith: String?, days: Int?): Resource<Unit> =
        withContext(Dispatchers.IO) { safe { api.adminUpdateShare(id, AdminShareUpdateRequest(sharedWith, days)); Unit } }

    suspend fun adminDeleteShare(id: String): Resource<Unit> = withContext(Dispatchers.IO) { safe { api.adminDeleteShare(id); Unit } }

    /** 分享目录里的条目（以所有者身份查看）。 */
    suspend fun listShareFolderEntries(folderType: String?, folderId: String, ownerId: String?): Resource<List<Entry>> =
        withContext(Dispatchers.IO) { safe { api.listEntries(type = folderType, folderId = folderId, asUser = ownerId).results } }

    suspend fun getShareEntry(entryId: String, ownerId: String?): Resource<Entry> = withContext(Dispatchers.IO) {
        // A reply without an entry is thrown inside safe's block, so it takes the same path as a
        // failed call.
        safe { api.getEntry(entryId, ownerId).entry ?: throw IllegalStateException("分享内容不可用") }
    }

    // ── 密码本 ────────────────────────────────────────────────

    suspend fun dropLocalVaultMirror() = withContext(Dispatchers.IO) { com.bradelor.app.data.repository.dropLocalVaultMirror() }

    // ── 同步 ──────────────────────────────────────────────────

    /** 完整同步：推送本机改动，再拉取各类云端数据（档案与提醒并行）。 */
    suspend fun sync(onProgress: (SyncProgress) -> Unit = NO_PUSH_PROGRESS): Resource<SyncResult> = syncRound(onProgress) { pull, profiles ->
        syncPull(pull, onProgress, profiles)
    }

    /** 轮询：与 sync 相同的流程，不报进度。 */
    suspend fun poll(): Resource<SyncResult> = syncRound(PollPushProgress) { pull, profiles ->
        coroutineScope { pollPull(this, pull, profiles) }
    }

    /** 网络恢复时在后台补一次同步；启动同步进行中时不重复触发。 */
    fun syncOnNetworkAvailable() {
        // bootSync is a plain flag set by beginBootSync and cleared by endBootSync. While it is
        // set, network events do not start another round.
        if (bootSync) return
        // The round runs on the background scope, and its result is not reported to the caller.
        background.launch { syncOnNetworkAvailableAction() }
    }

    private suspend fun syncRound(
        onProgress: (SyncProgress) -> Unit,
        pullStage: suspend (Ref.ObjectRef<Resource<SyncPullSummary>>, Ref.IntRef) -> Int,
    ): Resource<SyncResult> = withContext(Dispatchers.IO) {
        if (!ApiClient.hasSession()) return@withContext Resource.Error("未连接服务器，请先在设置中连接并登录")
        // 先探一次服务端：连不上标记离线，401 记为会话过期
        try {
            // The probe's result is unused; only its failure matters. A connection error marks
            // realtime sync as failing and stops. A 401 marks the session expired and stops. Other
            // HTTP errors fall through and the round continues.
            api.me()
        } catch (e: IOException) {
            RealtimeSync.noteFailure()
            return@withContext Resource.Error("网络错误：无法连接服务器")
        } catch (e: HttpException) {
            if (e.code() == 401) { markSessionExpired(); return@withContext Resource.Error("登录已过期，请重新登录") }
        }
        RealtimeSync.noteSuccess()
        // The mutex covers push and pull together, so schedulePush cannot interleave with this
        // round.
        syncMutex.withLock {
            // Push runs before pull, so the server state that gets pulled already includes local
            // edits.
            val (uploaded, pushFailed) = push(onProgress)
            // The pull stage returns an int and reports its summary and profile count through
            // these holders.
            val pull = Ref.ObjectRef<Resource<SyncPullSummary>>()
            val profiles = Ref.IntRef()
            // 拉到提醒时 Home 的提醒卡也要刷新
            if (pullStage(pull, profiles) > 0) AppModules.bumpDataVersion()
            // If the stage never set the summary, element is still null and the else branch
            // reports a generic failure.
            when (val p = pull.element) {
                is Resource.Success -> Resource.Success(SyncResult(uploaded, pushFailed, p.data.added, p.data.updated, p.data.removed,
                    pullFailed = p.data.failed, profilesSynced = profiles.element, message = p.data.message))
                is Resource.Error -> Resource.Error(p.message)
                else -> Resource.Error("同步失败")
            }
        }
    }

    /** 推送：本机目录先在云端建好，再并发上传未同步的条目；返回（上传数，失败数）。 */
    private suspend fun push(onProgress: (SyncProgress) -> Unit): Pair<Int, Int> = coroutineScope {
        val dao = AppModules.db.entryDao()
        // Every local folder of every type gets a server id first, so the entries below can be
        // uploaded into their server folders. A folder that cannot be created stays unmapped.
        for (t in EntryType.entries) dao.folders(t.value).first().forEach { ensureRemoteFolderFor(t.value, it.id) }
        val all = dao.unsynced()
        if (all.isEmpty()) return@coroutineScope 0 to 0
        // Server hashes are fetched only for types that have never-uploaded rows with a local
        // file, since only those rows can be matched by content. A failed fetch for a type just
        // gives no matches. On a repeated hash, toMap keeps the last pair.
        val cloudHashes = all.filter { it.remoteId == null && it.localPath != null }.map { it.type }.distinct()
            .flatMap { runCatching { cloudHashesOf(it) }.getOrDefault(emptyList()) }.toMap()
        // Byte totals feed progress. A row without a local path counts as 0, and File.length
        // returns 0 for a missing file.
        val totalBytes = all.sumOf { e -> e.localPath?.let { File(it).length() } ?: 0L }
        // Up to four uploads run at once through the semaphore. folderMap is read once, after the
        // folder pass above.
        val results = collectSyncResults(all, Semaphore(4), this@HomeRepository, AppModules.settings.folderMap(), cloudHashes,
            onProgress, AtomicInteger(0), all.size, AtomicLong(0L), totalBytes)
        // The uploaded count is the number of results whose second value is true. The failed count
        // is the number whose first value is non-null.
        results.count { it.second } to results.count { it.first != null }
    }

    /** 云端某类条目的内容哈希 → (云端 id, 标题)。 */
    private suspend fun cloudHashesOf(type: String): List<Pair<String, Pair<String, String>>> {
        // Pages are requested by offset until a page comes back empty or the offset reaches the
        // server total. Example: total 250 with pages of 100 requests offsets 0, 100 and 200. Rows
        // without a hash are skipped but still advance the offset.
        val out = mutableListOf<Pair<String, Pair<String, String>>>()
        var offset = 0
        do {
            val page = api.listEntryHashes(type, offset)
            page.results.forEach { h -> h.content_hash?.let { out += it to (h.id to h.title.orEmpty()) } }
            offset += page.results.size
        } while (page.results.isNotEmpty() && offset < page.total)
        return out
    }

    /**
     * 上传一条本机条目：已上云的更新字段，有本机文件的上传文件（云端已有同内容时直接绑定），
     * 其余按 metadata 新建；随后上传只在本机的附件。返回是否上传。
     */
    internal suspend fun uploadSingle(e: EntryEntity, folderMap: Map<String, String>, cloudHashes: Map<String, Pair<String, String>>): Boolean {
        val dao = AppModules.db.entryDao()
        // Metadata is parsed leniently, with malformed JSON giving an empty map, and is then
        // passed through serverMeta.
        val meta = serverMeta(e.metadataJson
            ?.let { runCatching { gson.fromJson<MutableMap<String, Any?>>(it, MetaMapType().type) }.getOrNull() }
            ?: mutableMapOf())
        // The local folder id is translated to its server id, and an unmapped folder sends null.
        val folder = e.folderId?.let { folderMap[it] }
        val tags = (meta["tags"] as? List<*>)?.filterIsInstance<String>()
        // The local file is uploaded as the entry's own file only when it exists and metadata has
        // no "attachments" key. Entries with attachments are created from metadata and send their
        // files through syncAttachments.
        val file = e.localPath?.let(::File)?.takeIf { it.exists() && "attachments" !in meta }
        val remoteId = e.remoteId
        // Cases are checked in order: a server id means a field update, a local file means upload
        // or bind, and anything else is created from metadata. A null result from any branch
        // returns false and leaves the row unsynced.
        val remote: Entry = when {
            remoteId != null ->
                api.updateEntry(remoteId, UpdateEntryRequest(e.title, e.content.orEmpty(), meta, folder, tags)).entry
                    ?: Entry(remoteId, originalPath = e.remotePath)
            file != null -> {
                val bytes = file.readBytes()
                // When the server already has the same content hash, the row is bound to that
                // server entry instead of uploading, and content and metadata are not sent.
                cloudHashes[sha256Hex(bytes)]?.let { (id, _) -> Entry(id) } ?: api.uploadFile(
                    e.type, e.title, extOfName(e.originalName ?: file.name), folder.orEmpty(), tags?.joinToString(","),
                    bytes.toRequestBody(OCTET_STREAM),
                ).entry?.also { up ->
                    if (e.content != null || meta.isNotEmpty()) {
                        // The upload call carries no content or metadata, so a follow-up update
                        // sends them. Local keys override server keys of the same name.
                        api.updateEntry(up.id, UpdateEntryRequest(content = e.content, metadata = (up.metadata ?: emptyMap()) + meta))
                    }
                }
            }
            else -> api.createEntry(CreateEntryRequest(e.type, e.title, e.content.orEmpty(), meta, folder)).entry
        } ?: return false
        // The row is bound to its server id before its attachments go up, because uploadStaged
        // returns early while remoteId is null.
        dao.markSynced(e.id, remote.id, remote.originalPath ?: e.remotePath)
        // Attachment and photo upload results do not affect the return value.
        syncAttachments(e.id)
        syncLocationPhotos(e.id)
        return true
    }

    /** 发往云端的 metadata：附件与定位照片只带已在云端的项，不带本机路径（本机附件另行上传）。 */
    private fun serverMeta(meta: Map<String, Any?>): MutableMap<String, Any?> = meta.toMutableMap().apply {
        // For both keys, map items without a path are dropped and the "local" key is removed from
        // the rest; non-map items stay. Example: [{path: null, local: /a}, {path: p, local: /b}]
        // becomes [{path: p}]. The caller's map is copied first and is not changed.
        for (key in listOf("attachments", "locationPhotos")) (this[key] as? List<*>)?.let { l ->
            this[key] = l.mapNotNull { a -> if (a !is Map<*, *>) a else a.takeIf { it["path"] != null }?.filterKeys { it != "local" } }
        }
    }

    /** 按本机目录父子关系修正某类云端目录的父目录；返回目录映射。 */
    internal suspend fun repairRemoteFolderParents(type: String, folderMap: MutableMap<String, String>): MutableMap<String, String> {
        // Every mapped local folder gets a move call whether or not it changed, and unmapped ones
        // are skipped. A parent with no mapping is sent as null. An error from moveFolder ends the
        // loop and propagates.
        for (f in AppModules.db.entryDao().folders(type).first()) {
            val remote = folderMap[f.id] ?: continue
            api.moveFolder(remote, MoveFolderRequest(f.parentId?.let { folderMap[it] }))
        }
        return folderMap
    }

    /**
     * 拉取一类：先对齐该类云端目录（建本机目录与双向映射），再按 offset 翻页拉取全部条目。
     * 只有目录与每一页都拉取成功时 pruneOk 才为 true。
     */
    internal suspend fun pullType(
        type: String, head: EntriesResponse?, remoteFolderMap: MutableMap<String, String>, folderMap: MutableMap<String, String>,
        folderMutex: Mutex, onDemand: Boolean, added: AtomicInteger, updated: AtomicInteger, failed: AtomicInteger,
        errRef: AtomicReference<String?>, done: AtomicInteger, doneBytes: AtomicLong, totalBytes: AtomicLong, total: AtomicInteger,
        onProgress: (SyncProgress) -> Unit,
    ): PullTypeResult = coroutineScope {
        val dao = AppModules.db.entryDao()
        // A failed folder listing gives null. Folders are then not reconciled and the type is
        // reported as incomplete.
        val folders = runCatching { api.listFolders(type, null).folders }.getOrNull()
        // Types are pulled in parallel and share both maps, so the shared mutex lets only one type
        // reconcile folders at a time.
        if (folders != null) folderMutex.withLock { pullFolders(type, folders, remoteFolderMap, folderMap) }
        val ids = LinkedHashSet<String>()
        // The first page is the head already fetched by the caller, so it is not requested twice.
        var page = head
        var fetched = 0
        var complete = folders != null
        while (true) {
            // A missing page or an error page stops paging and marks the type incomplete, which
            // blocks pruning for the whole sync.
            if (page == null || page.error != null) { complete = false; break }
            PullOneTypeJobs(page, ids, this@HomeRepository, dao, onDemand, doneBytes, totalBytes, done, total, onProgress,
                folderMutex, remoteFolderMap, type, added, updated, failed, errRef).pullAll(this)
            // Paging advances by the number of rows received. Example: total 120 with pages of 50
            // fetches offsets 0, 50 and 100, then stops once fetched reaches 120.
            fetched += page.results.size
            if (page.results.isEmpty() || fetched >= page.total) break
            // A failed page request gives null, and the next loop turn marks the type incomplete.
            page = runCatching { api.listEntries(type = type, offset = fetched) }.getOrNull()
        }
        // When folders could not be listed, no live folder ids are reported.
        PullTypeResult(ids, folders?.map { it.id } ?: emptyList(), complete)
    }

    /** 云端目录落到本机：没有映射的新建本机目录，已有的对齐名称与父目录。 */
    private suspend fun pullFolders(type: String, folders: List<Folder>, remoteFolderMap: MutableMap<String, String>, folderMap: MutableMap<String, String>) {
        val dao = AppModules.db.entryDao()
        var changed = false
        // In this first pass, a server folder with no mapping, or whose mapped local folder is
        // gone, gets a new top-level local folder and both map entries. Parents are set in the
        // second pass, because a child may be listed before its parent.
        for (rf in folders) if (remoteFolderMap[rf.id]?.let { dao.getFolder(it) } == null) {
            val id = UUID.randomUUID().toString()
            dao.insertFolder(FolderEntity(id, rf.name, type, null, now()))
            remoteFolderMap[rf.id] = id
            folderMap[id] = rf.id
            changed = true
        }
        for (rf in folders) {
            val local = remoteFolderMap[rf.id]?.let { dao.getFolder(it) } ?: continue
            // The server parent is translated to its local id, and an unknown parent leaves the
            // folder at the top level.
            val parent = rf.parentId?.let { remoteFolderMap[it] }
            // Only folders whose name or parent differ are written, and any such write counts as a
            // change.
            if (local.name != rf.name || local.parentId != parent) { dao.updateFolder(local.copy(name = rf.name, parentId = parent)); changed = true }
        }
        // 已打开的目录页与首页按 dataVersion 重新加载
        if (changed) AppModules.bumpDataVersion()
    }

    /** 单类拉取结果：见到的云端条目 id、云端目录 id，以及是否完整列出（可据此清理）。 */
    class PullTypeResult(
        val remoteIds: Collection<String>,
        val liveRemoteFolders: Collection<String>,
        val pruneOk: Boolean,
    )

    companion object {
        /**
         * Media type used for raw byte uploads of files and attachments.
         */
        private val OCTET_STREAM = "application/octet-stream".toMediaType()
        /** 启动同步期间为 true（开机与进入主界面各调一次 begin，故用开关而非计数）。 */
        @Volatile private var bootSync = false
        /**
         * This scope is not tied to any screen. SupervisorJob keeps one failed background job from
         * cancelling the others.
         */
        private val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        /** 推送与同步互斥，避免同一条目被重复上传。 */
        private val syncMutex = Mutex()
        /** 限制同时下载的文件数。 */
        val downloadSemaphore = Semaphore(4)

        /**
         * A plain flag rather than a counter, so two begin calls are ended by a single end call.
         */
        fun beginBootSync() { bootSync = true }
        fun endBootSync() { bootSync = false }

        /** 会话过期：任何接口返回 401 即置位（ApiClient 的旗标）。 */
        val sessionExpired: Boolean get() = ApiClient.unauthorized
        /**
         * Clears the 401 flag; login does this before checking its own result.
         */
        fun clearSessionExpired() = ApiClient.clearUnauthorized()
        fun markSessionExpired() = ApiClient.noteUnauthorized()
    }


    /** 健康档案与云端拉取并行执行；档案同步失败按 0 计 */
    private suspend fun syncInner(onProgress: (SyncProgress) -> Unit): Resource<SyncPullSummary> =
        withContext(Dispatchers.IO) {
            coroutineScope {
                // Profile sync starts in parallel while the pull runs in this coroutine.
                val profilesJob = async { runCatching { syncHealthProfiles() }.getOrDefault(0) }
                val pull = syncFromServerInner(onProgress)
                // Awaiting keeps the method from returning while profile sync is still writing
                // settings. The profile count is not part of the returned summary.
                profilesJob.await()
                pull
            }
        }

    /** 拉取各类云端数据，清理云端已删除的本地条目与失效文件夹映射 */
    internal suspend fun syncFromServerInner(onProgress: (SyncProgress) -> Unit): Resource<SyncPullSummary> =
        withContext(Dispatchers.IO) {
            if (!ApiClient.hasSession()) {
                return@withContext Resource.Error("未连接服务器，请先在设置中连接并登录")
            }
            val startedAt = System.currentTimeMillis()
            val dao = AppModules.db.entryDao()
            // Folder maps, the on-demand flag and the last-sync fields are all read and written
            // through this one store instance.
            val store = SettingsStore(AppModules.appContext)
            val remoteFolderMap = store.remoteFolderMap()
            val folderMap = store.folderMap()
            // In on-demand mode, byte progress is zeroed and the media cache is not trimmed.
            val onDemand = store.onDemandSync
            var added = 0
            var updated = 0
            var failed = 0
            var deleted = 0
            var firstError: String? = null
            try {
                val mutex = Mutex()
                val liveRemoteIds = LinkedHashSet<String>()
                val liveFolders = LinkedHashSet<String>()
                var pruneOk = true
                // These are the five types pulled in every round. fetchHead pairs each type with
                // its first page, or null.
                val types = listOf("doc", "item", "health", "diary", "vault")
                // First pages for all types are requested in parallel.
                val heads = coroutineScope {
                    types.map { type -> async { fetchHead(type) } }.awaitAll()
                }
                var headCount = 0
                var headBytes = 0L
                // Totals include only heads that arrived without error, so failed types add
                // nothing to progress.
                for ((_, head) in heads) {
                    if (head != null && head.error == null) {
                        headBytes += head.totalBytes
                        headCount += head.total
                    }
                }
                val done = AtomicInteger(0)
                val doneBytes = AtomicLong(0L)
                val totalBytes = AtomicLong(headBytes)
                val total = AtomicInteger(headCount)
                val addedCount = AtomicInteger(0)
                val updatedCount = AtomicInteger(0)
                val failedCount = AtomicInteger(0)
                val errorRef = AtomicReference<String?>(null)
                // 按需同步不下载正文，字节进度置零
                if (onDemand) {
                    totalBytes.set(0L)
                }
                onProgress(SyncProgress("拉取云端数据", 0, total.get(), 0L, totalBytes.get()))
                // Types are pulled concurrently. The counters are atomic, and the mutex guards the
                // shared folder maps.
                val results = coroutineScope {
                    heads.map { (type, head) ->
                        async {
                            pullType(
                                type, head, remoteFolderMap, folderMap, mutex, onDemand,
                                addedCount, updatedCount, failedCount, errorRef,
                                done, doneBytes, totalBytes, total, onProgress
                            )
                        }
                    }.awaitAll()
                }
                // A single incomplete type turns pruning off for every type.
                for (result in results) {
                    liveRemoteIds.addAll(result.remoteIds)
                    liveFolders.addAll(result.liveRemoteFolders)
                    if (!result.pruneOk) {
                        pruneOk = false
                    }
                }
                added = addedCount.get()
                updated = updatedCount.get()
                failed = failedCount.get()
                firstError = errorRef.get()

                // 云端已不存在的条目：删除本地文件、附件与记录（仅在所有类型都完整列出时）
                if (pruneOk) for (entity in dao.remoteBoundEntries()) {
                    // A bound row whose server id was not seen in this complete listing is taken
                    // as deleted on the server, and its files, attachments and row are removed.
                    // Example: local ids {r1, r2} with listing {r1} removes r2.
                    val remoteId = entity.remoteId
                    if (remoteId != null && remoteId !in liveRemoteIds) {
                        LocalFiles.delete(entity.localPath)
                        deleteAttachmentFiles(entity)
                        dao.deleteEntry(entity.id)
                        deleted++
                    }
                }
                // 仅在所有类型都完整列出时才清理失效的文件夹映射
                if (pruneOk) {
                    // Mappings to server folders missing from the listing are removed from both
                    // maps. The local folders themselves are left in place.
                    remoteFolderMap.keys.filter { it !in liveFolders }.forEach { remoteFolderMap.remove(it) }
                    for ((key, value) in folderMap.entries.toList()) {
                        if (value !in liveFolders) {
                            folderMap.remove(key)
                        }
                    }
                }
                // The maps are stored even when pruning was skipped, so mappings created during
                // this pull are kept.
                store.setFolderMap(folderMap)
                store.setRemoteFolderMap(remoteFolderMap)
                if (!onDemand) {
                    val evicted = MediaCache.trim(store.cacheLimitBytes)
                    if (evicted.count > 0) {
                        // freedBytes is divided by 1048576 using integer division, so 3,500,000
                        // bytes is logged as 3 MB.
                        Log.i(
                            "HomeRepository",
                            "缓存清理：淘汰 ${evicted.count} 个文件，释放 ${evicted.freedBytes / 1048576} MB"
                        )
                    }
                }
            } catch (e: Exception) {
                // Any exception returns Error before lastSync and the counters are written. The
                // maps are stored only if that step was reached.
                return@withContext Resource.Error(e.localizedMessage ?: "拉取云端数据失败")
            }
            store.lastSync = "上次同步 ${now()} · 新增 $added · 更新 $updated · 清理 $deleted"
            store.lastSyncMillis = System.currentTimeMillis()
            // dataVersion is bumped only when something was added, updated or deleted.
            if (added + updated + deleted > 0) {
                AppModules.bumpDataVersion()
            }
            Log.i(
                "HomeRepository",
                "v2.01 同步拉取完成：新增 $added / 更新 $updated / 清理 $deleted / 失败 $failed，耗时 " +
                    "${System.currentTimeMillis() - startedAt} ms"
            )
            Resource.Success(SyncPullSummary(added, updated, deleted, failed, firstError))
        }
}
