package com.bradelor.app.data.repository

import com.bradelor.app.data.model.ReminderRecord
import com.bradelor.app.data.reminder.ReminderCompute
import java.time.LocalDate

// Records without an effective date sort last.
internal fun localReminderDateKey(today: LocalDate): (ReminderRecord) -> Comparable<*> = {
    ReminderCompute.effective(it, today).date ?: "9999-99-99"
}
