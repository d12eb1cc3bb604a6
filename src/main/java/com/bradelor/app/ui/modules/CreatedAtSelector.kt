package com.bradelor.app.ui.modules

import com.bradelor.app.data.model.ReminderRecord

/**
 * Sort key for reminders: each record's createdAt, compared as a Long.
 */
internal object CreatedAtSelector : Function1<ReminderRecord, Comparable<Long>> {
    override fun invoke(it: ReminderRecord) = it.createdAt
}
