package com.bradelor.app.ui.modules

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.bradelor.app.data.AppModules
import com.bradelor.app.data.model.ReminderRecord
import com.bradelor.app.data.reminder.ReminderScheduler
import com.bradelor.app.data.repository.HomeRepository

// 重新读取提醒记录：刚删除的不再显示，最新创建的在前。
internal suspend fun reload(
    repo: HomeRepository,
    removedIds: MutableSet<String>,
    records: MutableState<List<ReminderRecord>>
) {
    repo.getReminders().onSuccess { list ->
        records.value = list.filterNot { it.id in removedIds }.sortedByDescending(CreatedAtSelector)
    }
}

// 写入之后：刷新列表、重排闹钟，再提示结果。
internal suspend fun afterWrite(
    snackbar: SnackbarHostState,
    repo: HomeRepository,
    removedIds: MutableSet<String>,
    records: MutableState<List<ReminderRecord>>,
    msg: String
) {
    reload(repo, removedIds, records)
    runCatching { ReminderScheduler.scheduleAll(AppModules.appContext) }
    snackbar.showSnackbar(msg)
}
