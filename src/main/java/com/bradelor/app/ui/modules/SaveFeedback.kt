/*
 * Picks the snackbar text for a finished editor save and passes it to afterWrite with the shared
 * list state.
 */
package com.bradelor.app.ui.modules

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.bradelor.app.data.model.ReminderRecord
import com.bradelor.app.data.repository.HomeRepository

internal suspend fun saveFeedback(
    target: EditorTarget,
    saved: ReminderRecord,
    snackbar: SnackbarHostState,
    repo: HomeRepository,
    removedIds: MutableSet<String>,
    records: MutableState<List<ReminderRecord>>
) {
    // A null target.record means a new entry: birthdays get the birthday message and other records
    // the memo one. Edits always get the plain saved message.
    val msg = if (target.record == null) {
        if (saved.isBirthday) "✓ 已添加生日提醒" else "✓ 已新建备忘录"
    } else {
        "✓ 已保存"
    }
    afterWrite(snackbar, repo, removedIds, records, msg)
}
