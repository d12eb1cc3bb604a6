/*
 * Dismisses a reminder on the server and records it in local settings only after the server
 * accepts it, so a failed request leaves local state unchanged.
 */
package com.bradelor.app.data.repository

import com.bradelor.app.data.AppModules
import com.bradelor.app.data.SettingsStore
import com.bradelor.app.data.remote.DismissReminderRequest
import com.bradelor.app.util.Resource
import kotlinx.coroutines.CoroutineScope

/** 在线忽略提醒，成功后再写入本地设置。 */
internal suspend fun HomeRepository.dismissReminderOnlineBody(
    scope: CoroutineScope,
    key: String
): Resource<Unit> {
    // A blank key is rejected before any online check or request.
    if (key.isBlank()) return Resource.Error("忽略失败：记录不存在")
    requireOnlineForDelete()?.let { return it }
    val r = safe {
        api.dismissReminder(DismissReminderRequest(key))
    }
    if (r is Resource.Error) return deleteFailed("忽略失败：${r.message}")
    SettingsStore(AppModules.appContext).dismissReminder(key)
    return Resource.Success(Unit)
}
