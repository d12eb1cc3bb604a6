/*
 * Deletes a reminder through the repository and reports the result. On an error it takes the id
 * back out of removedIds, reloads and shows the error text. Any other result goes to afterWrite
 * with a success message.
 */
package com.bradelor.app.ui.modules

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.bradelor.app.data.model.ReminderRecord
import com.bradelor.app.data.repository.HomeRepository
import com.bradelor.app.util.Resource

internal suspend fun deleteReminder(
    repo: HomeRepository,
    rec: ReminderRecord,
    removedIds: MutableSet<String>,
    snackbar: SnackbarHostState,
    records: MutableState<List<ReminderRecord>>
) {
    when (val res = repo.deleteReminderRecord(rec.id)) {
        is Resource.Error -> {
            // This runs before reload, so the reload already sees removedIds without this id.
            removedIds.remove(rec.id)
            reload(repo, removedIds, records)
            snackbar.showSnackbar(res.message)
        }
        else -> {
            // 非 Error 结果均视作已删除
            afterWrite(snackbar, repo, removedIds, records, "✓ 已删除提醒")
        }
    }
}
