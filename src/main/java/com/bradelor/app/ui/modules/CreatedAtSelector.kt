package com.bradelor.app.ui.modules

import com.bradelor.app.data.model.ReminderRecord

/**
 * Sort key for reminders: each record's createdAt, compared as a sortable timestamp string.
 */
internal object CreatedAtSelector : Function1<ReminderRecord, String> {
    override fun invoke(it: ReminderRecord) = it.createdAt
}
