package com.bradelor.app.ui.modules

import com.bradelor.app.data.model.ReminderRecord

/**
 * Sort key for reminders: each record's createdAt, compared as a sortable timestamp string.
 */
internal object CreatedAtSelector : (ReminderRecord) -> String {
    override fun invoke(record: ReminderRecord) = record.createdAt
}
