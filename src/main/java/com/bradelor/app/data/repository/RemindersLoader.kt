/*
 * Builds the reminder list from the records kept in SettingsStore. Each record is resolved against
 * today by ReminderCompute, and records outside the window or without a date are dropped. The rest
 * become birthday-shaped or memo-shaped ReminderItem values, and any exception along the way
 * becomes Resource.Error.
 */
package com.bradelor.app.data.repository

import com.bradelor.app.data.AppModules
import com.bradelor.app.data.SettingsStore
import com.bradelor.app.data.model.ReminderItem
import com.bradelor.app.data.reminder.ReminderCompute
import com.bradelor.app.util.Resource

/** 加载提醒列表（备忘 + 生日），按到期日排序，最多 50 条。 */
class RemindersLoader {
    suspend fun load(): Resource<List<ReminderItem>> = try {
        val all = mutableListOf<ReminderItem>()
        // Today is taken once, so every record is measured against the same day.
        val today = ReminderCompute.today()
        SettingsStore(AppModules.appContext).reminderRecords().forEach { r ->
            val eff = ReminderCompute.effective(r, today)
            // return@forEach skips only this record, and the loop goes on with the next one.
            if (!eff.inWindow || eff.date == null) return@forEach
            // A blank member falls back to the title, so member "  " with title "Mom" gives "Mom".
            // If both are blank, person is empty and member below becomes null.
            val person = r.member.trim().ifBlank { r.title.trim() }
            // Only birthday items carry yearsOld, calendar and effectiveDate; the memo branch sets
            // none of them.
            if (r.isBirthday) all.add(ReminderItem(
                id = "reminder:${r.id}",
                type = "health",
                subTitle = person,
                nextBirthday = eff.date,
                effectiveDate = eff.date,
                yearsOld = eff.yearsOld,
                kind = "birthday",
                member = person.ifBlank { null },
                title = "$person 的生日",
                dueDate = eff.date,
                daysLeft = eff.daysLeft,
                remindDays = r.remindDays,
                note = r.note.takeIf { it.isNotBlank() },
                calendar = r.calendar))
            else all.add(ReminderItem(
                id = "reminder:${r.id}",
                type = "memo",
                title = r.title,
                subTitle = r.title,
                nextBirthday = eff.date,
                kind = "memo",
                dueDate = eff.date,
                daysLeft = eff.daysLeft,
                remindDays = r.remindDays,
                note = r.note.takeIf { it.isNotBlank() }))
        }
        // Sorting comes before the cap, so the 50 kept are the earliest.
        Resource.Success(all.sortedBy { it.effectiveDue }.take(50))
    } catch (e: Exception) {
        // A null localizedMessage falls back to a fixed message.
        Resource.Error(e.localizedMessage ?: "加载提醒失败")
    }
}
