/*
 * Holds the state behind a list screen for one entry type and one optional current folder: its
 * entries, its folders and subfolders, per-subfolder stats, a progress line and a one-shot
 * message. Each state is a private MutableStateFlow exposed read-only, and every action launches
 * in viewModelScope, calls HomeRepository and writes the result back. Entries come from a
 * long-running repository flow, while folder lists are one-off fetches that actions re-run after
 * they change folders. Failures are not thrown to the UI; they are written to message, and batch
 * actions collect counts into one summary message.
 */
package com.bradelor.app.ui.modules

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bradelor.app.data.model.Entry
import com.bradelor.app.data.model.Folder
import com.bradelor.app.data.repository.FolderList
import com.bradelor.app.data.repository.FolderStat
import com.bradelor.app.data.repository.HomeRepository
import com.bradelor.app.util.Resource
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The constructor's type is passed to every type-scoped repository call, and folderId is the
 * current folder used by load, loadSubfolders, createFolder and dedupeFolder; it cannot change
 * later.
 */
class EntryListViewModel(
    private val type: String,
    private val folderId: String?
) : ViewModel() {

    private val repo = HomeRepository()

    private val _entries = MutableStateFlow<Resource<List<Entry>>>(Resource.Loading())
    val entries: StateFlow<Resource<List<Entry>>> = _entries
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message
    /**
     * Starts as an empty Success, not Loading, so the folder UI shows an empty list until the
     * first fetch finishes.
     */
    private val _folders = MutableStateFlow<Resource<FolderList>>(Resource.Success(FolderList(emptyList(), 0, 0)))
    val folders: StateFlow<Resource<FolderList>> = _folders
    private val _subfolders = MutableStateFlow<Resource<List<Folder>>>(Resource.Success(emptyList()))
    val subfolders: StateFlow<Resource<List<Folder>>> = _subfolders
    private val _subStats = MutableStateFlow<Map<String, FolderStat>>(emptyMap())
    val subStats: StateFlow<Map<String, FolderStat>> = _subStats
    private val _downloadProgress = MutableStateFlow<String?>(null)
    val downloadProgress: StateFlow<String?> = _downloadProgress

    init { load(); loadFolders(); loadSubfolders() }

    // 当前的条目收集者；重新 load() 时先取消，免得多个收集者并存
    private var entriesJob: Job? = null

    fun load() {
        entriesJob?.cancel()
        entriesJob = viewModelScope.launch {
            // Loading is set on every reload. After that, each list the repository flow emits
            // replaces the value until this job is cancelled.
            _entries.value = Resource.Loading()
            repo.entriesFlow(type, folderId).collect { list ->
                _entries.value = Resource.Success(list)
            }
        }
    }

    fun delete(id: String) {
        viewModelScope.launch {
            // 失败走独立 message 提示。
            val r = repo.deleteEntry(id)
            if (r is Resource.Error) _message.value = r.message
        }
    }

    // 批量下载选中条目到手机,顺序执行,有失败时末尾一条汇总提示。
    fun downloadToPhone(ids: Collection<String>) {
        if (ids.isEmpty()) return
        viewModelScope.launch {
            var ok = 0; var fail = 0; var i = 0
            for (id in ids) {
                i++; _downloadProgress.value = "下载中 $i/${ids.size}"
                when (repo.downloadEntryToPhone(id)) {
                    is Resource.Success -> ok++
                    is Resource.Error -> fail++
                    else -> {}
                }
            }
            _downloadProgress.value = null
            // A run with no failures sets message to null, which also clears any earlier message.
            // For example, 5 ids with 1 failure give the "4 succeeded · 1 failed" text.
            _message.value = if (fail > 0) "下载完成：成功 $ok · 失败 $fail（保存于 下载/BradeLor）" else null
        }
    }

    fun loadFolders() {
        viewModelScope.launch { _folders.value = repo.listFolders(type) }
    }

    fun loadSubfolders() {
        viewModelScope.launch {
            val r = repo.listSubfolders(type, folderId)
            // Keeps only the folders list from a successful result, and keeps the error text on
            // failure.
            _subfolders.value = when (r) {
                is Resource.Success -> Resource.Success(r.data.folders)
                is Resource.Error -> Resource.Error(r.message)
                is Resource.Loading -> Resource.Loading()
            }
            // 拉子目录的统计信息;失败时置空。
            val folders = (subfolders.value as? Resource.Success)?.data ?: return@launch
            val ids = folders.map { it.id }
            if (ids.isEmpty()) { _subStats.value = emptyMap(); return@launch }
            // Any exception from the stats call is turned into an empty map, so stale stats are
            // not kept.
            _subStats.value = runCatching { repo.folderStats(type, ids) }.getOrDefault(emptyMap())
        }
    }

    // 批量删除档案,成功后刷新目录。
    fun batchDelete(ids: Set<String>) {
        viewModelScope.launch {
            // On success only the folder list is refreshed.
            when (val r = repo.batchDeleteEntries(ids.toList())) {
                is Resource.Error -> _message.value = r.message
                else -> loadFolders()
            }
        }
    }

    // 批量把档案移入目标目录。
    fun batchMove(ids: Set<String>, folderId: String?) {
        // The folderId parameter here is the move target and shadows the current-folder property.
        viewModelScope.launch {
            val r = repo.moveEntries(ids.toList(), folderId)
            if (r is Resource.Error) _message.value = r.message
        }
    }

    // 把单个档案移入目标目录。
    fun move(id: String, folderId: String?) {
        viewModelScope.launch {
            val r = repo.moveEntries(listOf(id), folderId)
            if (r is Resource.Error) _message.value = r.message
        }
    }

    fun createFolder(name: String) {
        // A blank name is dropped with no message. Unlike createFolderIn, the name is passed on
        // untrimmed.
        if (name.isBlank()) return
        viewModelScope.launch {
            // 以当前目录为父目录新建。
            when (val r = repo.createFolder(type, name, folderId)) {
                is Resource.Success -> { loadFolders(); loadSubfolders() }
                is Resource.Error -> _message.value = r.message
                else -> {}
            }
        }
    }

    // 在指定父目录下新建目录,成功则回调新目录 id,失败回调 null。
    fun createFolderIn(name: String, parentId: String?, onCreated: (String?) -> Unit) {
        if (name.isBlank()) { onCreated(null); return }
        viewModelScope.launch {
            val r = repo.createFolder(type, name.trim(), parentId)
            // Both lists are refreshed before the callback, whether creation succeeded or not. A
            // non-error, non-success result still reports the generic failure text.
            loadFolders(); loadSubfolders()
            when (r) {
                is Resource.Success -> onCreated(r.data.id)
                else -> { _message.value = (r as? Resource.Error)?.message ?: "新建失败"; onCreated(null) }
            }
        }
    }

    // 重命名子目录,之后刷新子目录列表。
    fun renameSubfolder(id: String, name: String) {
        if (name.isBlank()) return
        viewModelScope.launch {
            val r = repo.renameFolder(id, name)
            if (r is Resource.Error) _message.value = r.message
            // The list is reloaded whether the rename failed or not.
            loadSubfolders()
        }
    }

    // 删除子目录,之后刷新子目录列表。
    fun deleteSubfolder(id: String) {
        viewModelScope.launch {
            val r = repo.deleteFolder(id)
            if (r is Resource.Error) _message.value = r.message
            loadSubfolders()
        }
    }

    // 下载目录:把各目录下的档案逐个存到手机,目录名随下载一并传入。
    fun downloadFolders(folders: List<Folder>) {
        if (folders.isEmpty()) return
        viewModelScope.launch {
            var ok = 0; var fail = 0; var empty = 0
            for (f in folders) {
                // A blank folder name is replaced only for the save directory; the progress text
                // still shows f.name as it is.
                val dirName = f.name.ifBlank { "全部" }
                val entries = repo.entriesInFolderSnapshot(type, f.id).filter { !it.isDevicePhoto } // 跳过设备照片
                // Empty folders are counted apart, so they never add to ok or fail.
                if (entries.isEmpty()) { empty++; continue }
                entries.forEachIndexed { i, e ->
                    _downloadProgress.value = "下载 ${f.name} ${i + 1}/${entries.size}"
                    when (repo.downloadEntryToPhone(e.id, dirName)) {
                        is Resource.Success -> ok++
                        is Resource.Error -> fail++
                        else -> {}
                    }
                }
            }
            _downloadProgress.value = null
            _message.value = when {
                // This case is hit when nothing was attempted. For example, 3 folders that are all
                // empty give empty = 3 and ok = fail = 0. With 2 successes and 1 empty folder, the
                // third branch reports both counts.
                ok == 0 && fail == 0 -> "目录里没有可下载的文件"
                fail > 0 -> "下载完成：成功 $ok · 失败 $fail（保存于 下载/BradeLor）"
                empty > 0 -> "下载完成：成功 $ok（有 $empty 个空目录）"
                else -> null
            }
        }
    }

    // 逐个删除选中的目录,汇总失败数。
    fun deleteSubfolders(ids: Set<String>) {
        if (ids.isEmpty()) return
        viewModelScope.launch {
            var fail = 0
            for (id in ids) {
                val r = repo.deleteFolder(id)
                if (r is Resource.Error) fail++
            }
            // The refresh runs once, after every delete has been tried, rather than after each
            // one.
            loadFolders(); loadSubfolders()
            _message.value = if (fail == 0) null else "删除完成，失败 $fail 个"
        }
    }

    /** 目录去重:由仓库比对当前目录的重复照片,结果为 (重复数, 本机无文件而无法比对的数量)。 */
    fun dedupeFolder() {
        viewModelScope.launch {
            _downloadProgress.value = "正在比对重复照片…"
            val (removed, skipped) = repo.dedupeFolder(type, folderId)
            _downloadProgress.value = null
            _message.value = when {
                // When duplicates were removed, message is cleared and no text is shown.
                removed > 0 -> null
                skipped > 0 -> "没有发现重复照片（${skipped} 张本机无文件，无法比对）"
                else -> "没有发现重复照片"
            }
        }
    }

    // 逐个为选中目录建分享,汇总成功数与首个错误。
    fun shareFolders(ids: Set<String>, targets: List<String>, days: Int) {
        if (ids.isEmpty()) return
        viewModelScope.launch {
            var ok = 0; var firstErr: String? = null
            for (id in ids) {
                // 先确保目录已注册到服务器,拿到远端 id 后再建分享。
                val remoteId = repo.ensureRemoteFolderFor(type, id)
                // Only the first error is kept; later failures just skip that folder.
                if (remoteId == null) { firstErr = firstErr ?: "目录尚未同步到服务器，分享失败"; continue }
                when (val r = repo.createShare(null, remoteId, targets, days)) {
                    is Resource.Success -> ok++
                    is Resource.Error -> firstErr = firstErr ?: r.message
                    else -> {}
                }
            }
            _message.value = when {
                // With ids non-empty, ok == 0 means every folder failed, and firstErr is then
                // normally set.
                ok == 0 -> "分享失败：${firstErr ?: "未知错误"}"
                // For example, 3 ids with 2 shares created and 1 error give ok = 2 and report a
                // partial failure with the first error.
                firstErr != null -> "已分享 $ok 个目录，部分失败：$firstErr"
                else -> null
            }
        }
    }

    /** 确保条目在本机可用:成功返回其数据,失败写入 message 并返回 null。 */
    suspend fun ensureLocal(entryId: String): String? {
        // This suspend function runs in the caller's coroutine, so the caller gets the result
        // directly rather than through a flow.
        val r = repo.ensureLocal(entryId)
        if (r is Resource.Error) _message.value = r.message
        return (r as? Resource.Success)?.data
    }

    // 重命名条目,之后重拉列表;错误呈现到 message。
    fun renameEntry(id: String, title: String) {
        if (title.isBlank()) return
        viewModelScope.launch {
            // The title is trimmed before saving, and the list is reloaded whatever the outcome.
            val r = repo.updateEntryLocal(id, title.trim())
            if (r is Resource.Error) _message.value = r.message
            load()
        }
    }

    /** 全选用：当前目录里可选的条目 id（机内媒体不参与多选）。 */
    fun loadAllEntryIds(onLoaded: (List<String>) -> Unit) {
        // If entries are not in Success, onLoaded is never called, so the caller gets no callback.
        val list = (_entries.value as? Resource.Success)?.data ?: return
        onLoaded(list.filterNot { it.isDeviceMedia }.map { it.id })
    }

    /**
     * Lets the UI post or clear a message directly. It shares the same flow the actions write
     * their errors to.
     */
    fun setMessage(msg: String?) { _message.value = msg }
    fun clearMessage() { _message.value = null }
}
