/*
 * Keeps a shared offline flag for the UI; on network return it polls once through its own
 * HomeRepository, sets the flag from the result, and logs out locally on an expired session.
 */
package com.bradelor.app.data.sync

import com.bradelor.app.data.AppModules
import com.bradelor.app.data.remote.ApiClient
import com.bradelor.app.data.repository.HomeRepository
import com.bradelor.app.data.repository.SyncResult
import com.bradelor.app.util.Resource
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 服务端同步状态：标记 [offline]，网络恢复时调 [syncOnNetworkBack] 拉一次服务端最新状态。
 */
object RealtimeSync {

    // 离线状态，供 UI 观察。
    val offline: MutableStateFlow<Boolean> = MutableStateFlow(false)

    private val repo = HomeRepository()

    /** 标记为离线。 */
    fun noteFailure() {
        offline.value = true
    }

    /** 清除离线标记。 */
    fun noteSuccess() {
        offline.value = false
    }

    /** 网络恢复后做一轮 poll 并更新离线标记；会话过期时退出本地登录。 */
    suspend fun syncOnNetworkBack(): Resource<SyncResult> {
        // 未连接服务端或没有会话时跳过。
        if (!AppModules.settings.connected || !ApiClient.hasSession()) {
            return Resource.Error("未连接服务器，请先登录")
        }
        val r = repo.poll()
        // Checked after poll: an expired session clears offline, since the failure is not a
        // network one, and ends local login.
        if (HomeRepository.sessionExpired) {
            HomeRepository.clearSessionExpired()
            ApiClient.logoutLocal()
            AppModules.setSessionActive(false)
            offline.value = false
            return Resource.Error("登录已过期，请重新登录")
        }
        // Only an Error result marks offline; a success clears it.
        offline.value = (r is Resource.Error)
        return r
    }
}
