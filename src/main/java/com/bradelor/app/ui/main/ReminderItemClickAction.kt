package com.bradelor.app.ui.main

import com.bradelor.app.data.model.ReminderItem

/** Opens reminders, the health module for birthdays, or the entry for the reminder row. */
internal class ReminderItemClickAction(
    private val item: ReminderItem,
    private val onOpenReminders: () -> Unit,
    private val onModuleClick: (String) -> Unit,
    private val onOpenEntry: (String, String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The first match wins. Own reminders take precedence over birthdays, and a blank id opens
        // nothing.
        when {
            item.isOwn -> onOpenReminders()
            item.isBirthday -> onModuleClick("health")
            item.id.isNotBlank() -> onOpenEntry(item.id, item.type)
        }
    }
}
