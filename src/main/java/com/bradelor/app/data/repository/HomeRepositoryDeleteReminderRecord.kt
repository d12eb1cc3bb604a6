/*
 * Deletes one reminder record on the server, then removes it from the stored record list and the
 * sync snapshot. It finally reschedules all reminders. Local state changes only after the server
 * call succeeds or reports 404.
 */
package com.bradelor.app.data.repository

import com.bradelor.app.data.AppModules
import com.bradelor.app.data.SettingsStore
import com.bradelor.app.data.reminder.ReminderScheduler
import com.bradelor.app.util.Resource
import retrofit2.HttpException

internal suspend fun HomeRepository.deleteReminderRecordBody(id: String): Resource<Unit> {
    if (id.isBlank()) return Resource.Error("提醒不存在")
    requireOnlineForDelete()?.let { return it }
    val result = runCatching { api.deleteReminderRecord(id) }
    val err = result.exceptionOrNull()
    // A 404 counts as success, because the record is already absent remotely.
    val ok = err == null || (err is HttpException && err.code() == 404)
    if (!ok) {
        return deleteFailed("删除失败：服务端未响应，提醒未删除")
    }
    val store = SettingsStore(AppModules.appContext)
    store.setReminderRecords(store.reminderRecords().filterNot { it.id == id })
    val snapshot = store.reminderSyncSnapshot()
    // The snapshot is saved only when it actually held this id.
    if (snapshot.remove(id) != null) {
        store.setReminderSyncSnapshot(snapshot)
    }
    // Scheduling errors are ignored, so the deletion still reports success.
    runCatching { ReminderScheduler.scheduleAll(AppModules.appContext) }
    return Resource.Success(Unit)
}
