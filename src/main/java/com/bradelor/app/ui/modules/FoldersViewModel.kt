/*
 * Holds one folder type's folder list, per-folder stats and a one-off user message as StateFlows,
 * and loads them when the view model is built. Create, rename and delete call the repository
 * inside viewModelScope; on success they rerun load(), so the list and stats refresh together, and
 * on error they put the repository's message into message. Batch delete, share and download handle
 * the selected folders one at a time and end with a single summary message. Download also reports
 * per-file progress.
 */
package com.bradelor.app.ui.modules

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bradelor.app.data.model.Folder
import com.bradelor.app.data.repository.FolderList
import com.bradelor.app.data.repository.FolderStat
import com.bradelor.app.data.repository.HomeRepository
import com.bradelor.app.util.Resource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * type is passed to every repository call that takes it, so each operation is scoped to that
 * folder type.
 */
class FoldersViewModel(private val type: String) : ViewModel() {
    private val repo = HomeRepository()

    private val _folders = MutableStateFlow<Resource<FolderList>>(Resource.Loading())
    val folders: StateFlow<Resource<FolderList>> = _folders

    // 各文件夹的统计，随 load() 刷新；读取失败时为空
    private val _stats = MutableStateFlow<Map<String, FolderStat>>(emptyMap())
    val stats: StateFlow<Map<String, FolderStat>> = _stats

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message

    init { load() }

    fun load() {
        viewModelScope.launch {
            val res = repo.listFolders(type)
            _folders.value = res
            if (res is Resource.Success) {
                // Stats are replaced only when the list loads successfully; after an Error the old
                // stats stay. A stats failure clears them to an empty map instead of failing the
                // list.
                _stats.value = runCatching {
                    repo.folderStats(type, res.data.folders.map { it.id })
                }.getOrElse { emptyMap() }
            }
        }
    }

    /** 新建文件夹，成功后回调新文件夹，失败时回调 null。 */
    fun createFolder(name: String, onCreated: (Folder?) -> Unit = {}) {
        if (name.isBlank()) return
        viewModelScope.launch {
            // load() starts its own coroutine, so onCreated can run before the refreshed list
            // arrives.
            when (val res = repo.createFolder(type, name)) {
                is Resource.Success -> { load(); onCreated(res.data) }
                is Resource.Error -> { _message.value = res.message; onCreated(null) }
                else -> {}
            }
        }
    }

    /** 重命名文件夹；id 为 "default"（默认文件夹）时改名为默认文件夹改名。 */
    fun renameFolder(id: String, name: String) {
        if (name.isBlank()) return
        viewModelScope.launch {
            // The id "default" is sent to the default-folder repository calls instead of the
            // id-based ones.
            val res = if (id == "default")
                repo.renameDefaultFolder(type, name) else repo.renameFolder(id, name)
            // A Loading result changes nothing.
            if (res is Resource.Success) load() else if (res is Resource.Error) _message.value = res.message
        }
    }

    /** 删除文件夹；id 为 "default" 时删除默认文件夹。 */
    fun deleteFolder(id: String) {
        viewModelScope.launch {
            val res = if (id == "default")
                repo.deleteDefaultFolder(type) else repo.deleteFolder(id)
            if (res is Resource.Success) load() else if (res is Resource.Error) _message.value = res.message
        }
    }

    /** 批量删除多选的文件夹：逐个执行单个删除并汇总，失败的计入提示。 */
    fun batchDelete(ids: Set<String>) {
        if (ids.isEmpty()) return
        viewModelScope.launch {
            var failed = 0
            for (id in ids) {
                val res = if (id == "default") repo.deleteDefaultFolder(type) else repo.deleteFolder(id)
                if (res is Resource.Error) failed++
            }
            // The list is reloaded even if every delete failed, because some deletes may have gone
            // through. A null message on full success clears any earlier message.
            load()
            _message.value = if (failed == 0) null else "删除完成，失败 $failed 个"
        }
    }

    /** 批量分享文件夹：对每个文件夹先确保有服务器上的目录，再各建一条分享。 */
    fun shareFolders(ids: Set<String>, targets: List<String>, days: Int) {
        if (ids.isEmpty()) return
        viewModelScope.launch {
            var ok = 0
            var firstErr: String? = null
            for (sid in ids) {
                // A folder without a remote id counts as a failure. Only the first error text is
                // kept for the summary.
                val remoteId = repo.ensureRemoteFolderFor(type, sid)
                if (remoteId == null) {
                    firstErr = firstErr ?: "目录尚未同步到服务器，分享失败"
                    continue
                }
                when (val res = repo.createShare(null, remoteId, targets, days)) {
                    is Resource.Success -> ok++
                    is Resource.Error -> firstErr = firstErr ?: res.message
                    else -> {}
                }
            }
            // For example, with three ids, two shares created and one error, the message is "已分享 2
            // 个目录，部分失败：" followed by the first error.
            _message.value = if (ok == 0) "分享失败：${firstErr ?: "未知错误"}"
                else if (firstErr != null) "已分享 $ok 个目录，部分失败：$firstErr"
                else null
        }
    }

    fun defaultFolderName(): String = repo.defaultFolderName(type)

    // 下载进度
    private val _downloadProgress = MutableStateFlow<String?>(null)
    val downloadProgress: StateFlow<String?> = _downloadProgress

    /** 下载若干文件夹内的文件到手机，按文件夹名（空名为「全部」）分目录保存。
     *  跳过机内照片；进度经 downloadProgress 上报。 */
    fun downloadFolders(folders: List<Folder>) {
        if (folders.isEmpty()) return
        viewModelScope.launch {
            var ok = 0; var fail = 0; var empty = 0
            for (f in folders) {
                val targetName = f.name.ifBlank { "全部" }
                // Device photos are removed before the empty check, so a folder holding only
                // device photos is counted as empty.
                val entries = repo.entriesInFolderSnapshot(type, f.id).filter { !it.isDevicePhoto }
                if (entries.isEmpty()) { empty++; continue }
                for ((i, e) in entries.withIndex()) {
                    // Progress shows f.name, not targetName, so a blank-named folder shows no name
                    // here.
                    _downloadProgress.value = "下载 ${f.name} ${i + 1}/${entries.size}"
                    when (repo.downloadEntryToPhone(e.id, targetName)) {
                        is Resource.Success -> ok++
                        is Resource.Error -> fail++
                        else -> {}
                    }
                }
            }
            _downloadProgress.value = null
            // The branches are checked in order, so failures win over empty folders. For example,
            // ok=3, fail=0, empty=1 gives the empty-directory note.
            _message.value = when {
                ok == 0 && fail == 0 -> "目录里没有可下载的文件"
                fail > 0 -> "下载完成：成功 $ok · 失败 $fail（保存于 下载/BradeLor）"
                empty > 0 -> "下载完成：成功 $ok（有 $empty 个空目录）"
                else -> null
            }
        }
    }

    fun setMessage(msg: String?) { _message.value = msg }

    fun clearMessage() { _message.value = null }
}
