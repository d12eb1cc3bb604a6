/*
 * Backs the settings screen: it holds the server URL and login fields, signs in and out through
 * HomeRepository, and exposes account, role, family and share data as flows for the UI to observe.
 * Each action launches a coroutine in viewModelScope, calls the repository and writes the result
 * into a flow. Actions that change shares end by reloading the affected share list. Admin-only
 * data (family, all shares) is fetched only while role holds "admin", so role must be set before
 * those loads, which refreshShareContext does in order.
 */
package com.bradelor.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.bradelor.app.data.AppModules
import com.bradelor.app.data.model.Entry
import com.bradelor.app.data.model.FamilyMember
import com.bradelor.app.data.model.Folder
import com.bradelor.app.data.model.Share
import com.bradelor.app.data.model.User
import com.bradelor.app.data.remote.ApiClient
import com.bradelor.app.data.repository.HomeRepository
import com.bradelor.app.data.sync.RealtimeSync
import com.bradelor.app.util.Resource

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class SettingsViewModel : ViewModel() {
    private val repo = HomeRepository()
    private val settings = AppModules.settings

    /**
     * Seeded from persisted settings; edits stay in memory until saveServerUrl persists them.
     */
    val serverUrl = MutableStateFlow(settings.serverUrl)
    val username = MutableStateFlow("")
    val password = MutableStateFlow("")

    /**
     * Session flag owned by AppModules; this class changes it only through setSessionActive.
     */
    val connected: StateFlow<Boolean> = AppModules.sessionActive

    val accountUser = MutableStateFlow<User?>(null)
    val message = MutableStateFlow<String?>(null)
    val loading = MutableStateFlow(false)

    /**
     * Defaults to "member" so admin-only loads stay off until a server reply says otherwise;
     * disconnect restores this default.
     */
    val role = MutableStateFlow("member")
    val family = MutableStateFlow<List<FamilyMember>>(emptyList())
    /**
     * Starts as an empty success rather than an error, so the UI shows an empty list before the
     * first fetch.
     */
    val myShares = MutableStateFlow<Resource<List<Share>>>(Resource.Success(emptyList()))
    /** 分享处理（管理员）：全家共享 */
    val allShares = MutableStateFlow<Resource<List<Share>>>(Resource.Success(emptyList()))
    /** 三类一级目录供建分享选择 */
    val shareFolderChoices = MutableStateFlow<List<FolderChoice>>(emptyList())

    /**
     * Keeps the category type beside the folder because folders are listed per type.
     */
    data class FolderChoice(val type: String, val folder: Folder)

    init {
        // Fetches the account only when settings report an earlier connection.
        if (settings.connected) refreshAccountInfo()
    }

    fun refreshAccountInfo() {
        viewModelScope.launch {
            when (val r = repo.me()) {
                is Resource.Success -> {
                    accountUser.value = r.data
                    // A success carrying null data still marks the session inactive.
                    AppModules.setSessionActive(r.data != null)
                    r.data?.role?.let { role.value = it }
                    // Skips the request when family is already filled; a failed listUsers leaves
                    // it empty, so a later refresh retries.
                    if (r.data?.role == "admin" && family.value.isEmpty()) {
                        when (val u = repo.listUsers()) {
                            is Resource.Success -> family.value = u.data
                            else -> {}
                        }
                    }
                }
                else -> {}
            }
        }
    }

    fun refreshShareContext() {
        viewModelScope.launch {
            // If me() fails, role keeps its previous value instead of falling back to "member".
            when (val r = repo.me()) {
                is Resource.Success -> role.value = r.data?.role ?: "member"
                else -> {}
            }
            if (role.value == "admin") {
                when (val u = repo.listUsers()) {
                    is Resource.Success -> family.value = u.data
                    else -> {}
                }
            }
            // Collects only root folders (parentId null) from the three types; a type whose
            // listing fails is left out, so the choices can be partial.
            val choices = mutableListOf<FolderChoice>()
            for (type in listOf("doc", "item", "health")) {
                when (val r = repo.listFolders(type)) {
                    is Resource.Success ->
                        r.data.folders.filter { it.parentId == null }.forEach { folder ->
                            choices.add(FolderChoice(type, folder))
                        }
                    else -> {}
                }
            }
            shareFolderChoices.value = choices
            // loadMyShares launches its own coroutine, so it is not awaited here.
            loadMyShares()
            if (role.value == "admin") loadAllShares()
        }
    }

    fun loadMyShares() {
        viewModelScope.launch {
            myShares.value = repo.listShares("mine")
        }
    }

    fun loadAllShares() {
        viewModelScope.launch {
            allShares.value = repo.listShares("all")
        }
    }

    fun revokeShare(entryId: String?, folderId: String?, target: String?) {
        viewModelScope.launch {
            // The repository result is ignored; the reload shows whether the share is gone.
            repo.revokeShare(entryId, folderId, target)
            loadMyShares()
        }
    }

    fun adminUpdateShare(id: String, sharedWith: String?, days: Int?) {
        viewModelScope.launch {
            repo.adminUpdateShare(id, sharedWith, days)
            loadAllShares()
        }
    }

    fun adminDeleteShare(id: String) {
        viewModelScope.launch {
            repo.adminDeleteShare(id)
            loadAllShares()
        }
    }

    /**
     * A folder share wins when folderId is set; otherwise the single entry is wrapped in a
     * one-element list. A share with neither id, or a result that is neither Success nor Error,
     * becomes an error.
     */
    suspend fun shareContent(share: Share): Resource<List<Entry>> {
        val folderId = share.folderId
        return if (folderId != null) {
            repo.listShareFolderEntries(share.folderType, folderId, share.ownerId)
        } else {
            val entryId = share.entryId ?: return Resource.Error("分享内容不可用")
            when (val r = repo.getShareEntry(entryId, share.ownerId)) {
                is Resource.Success -> Resource.Success(listOf(r.data))
                is Resource.Error -> Resource.Error(r.message)
                else -> Resource.Error("加载失败")
            }
        }
    }

    suspend fun shareEntry(entryId: String, ownerId: String): Resource<Entry> =
        repo.getShareEntry(entryId, ownerId)

    suspend fun cacheShareAttachment(entry: Entry, ownerId: String): Resource<String> =
        repo.cacheAttachmentForPreview(entry.originalPath, entry.originalName, ownerId)

    fun createShareFolder(type: String, localFolderId: String, targets: List<String>, days: Int) {
        viewModelScope.launch {
            // The local folder needs a server id first; null means the folder never reached the
            // server, so no share is created.
            val remoteId = repo.ensureRemoteFolderFor(type, localFolderId)
            if (remoteId == null) {
                message.value = "分享失败：目录同步到服务器失败"
                return@launch
            }
            // Passes a null entryId so the share covers the folder.
            when (val r = repo.createShare(null, remoteId, targets, days)) {
                is Resource.Error -> message.value = r.message
                else -> {}
            }
            loadMyShares()
        }
    }

    fun renewMyShare(share: Share, days: Int) {
        viewModelScope.launch {
            // A share with no sharedWith is renewed for "*", and renewal calls createShare again
            // with the same ids.
            val target = share.sharedWith ?: "*"
            when (val r = repo.createShare(share.entryId, share.folderId, listOf(target), days)) {
                is Resource.Error -> message.value = r.message
                else -> {}
            }
            loadMyShares()
        }
    }

    fun updateServerUrl(v: String) { serverUrl.value = v }
    fun updateUsername(v: String) { username.value = v }
    fun updatePassword(v: String) { password.value = v }

    fun saveServerUrl() {
        val url = serverUrl.value.trim().removeSuffix("/")
        settings.serverUrl = url
        ApiClient.baseUrl = url
    }

    fun connect() {
        val url = serverUrl.value.trim().removeSuffix("/")
        if (url.isBlank()) {
            message.value = "请填写服务器地址"
            return
        }
        if (username.value.isBlank() || password.value.isBlank()) {
            message.value = "请填写用户名和密码"
            return
        }

        loading.value = true
        message.value = null
        // Points requests at the typed server before login without persisting it; only
        // saveServerUrl writes settings.
        ApiClient.baseUrl = url

        viewModelScope.launch {
            // Username is trimmed but the password is sent as typed.
            when (val res = repo.login(username.value.trim(), password.value)) {
                is Resource.Success -> {
                    AppModules.setSessionActive(true)
                    role.value = res.data.role
                    accountUser.value = res.data
                    if (role.value == "admin") {
                        when (val u = repo.listUsers()) {
                            is Resource.Success -> family.value = u.data
                            else -> {}
                        }
                    }
                    RealtimeSync.offline.value = false
                }
                else -> {
                    AppModules.setSessionActive(false)
                    // Failures that are not Resource.Error get a fixed fallback message.
                    message.value = (res as? Resource.Error)?.message ?: "登录失败"
                }
            }
            // Reset after either branch so the spinner stops once login returns.
            loading.value = false
        }
    }

    fun disconnect() {
        viewModelScope.launch {
            // Local state is cleared after logout returns whatever its result; username stays
            // filled.
            repo.logout()
            AppModules.setSessionActive(false)
            accountUser.value = null
            password.value = ""
            role.value = "member"
            family.value = emptyList()
            myShares.value = Resource.Success(emptyList())
            allShares.value = Resource.Success(emptyList())
            RealtimeSync.offline.value = false
            // 保留服务器地址
        }
    }

    fun clearMessage() {
        message.value = null
    }
}
