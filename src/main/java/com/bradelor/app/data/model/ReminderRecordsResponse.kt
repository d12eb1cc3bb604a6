/*
 * Holds one reply with reminder records, member names, an edit flag, a date string and an optional
 * error.
 */
package com.bradelor.app.data.model

data class ReminderRecordsResponse(
    val items: List<ReminderRecord> = emptyList(),
    val members: List<String> = emptyList(),
    val canEdit: Boolean = false,
    val today: String = "",
    val error: String? = null,
)
