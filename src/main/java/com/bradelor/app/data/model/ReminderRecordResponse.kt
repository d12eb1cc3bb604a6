/*
 * Carries a reply with an ok flag, optional record and optional error text.
 */
package com.bradelor.app.data.model

data class ReminderRecordResponse(
    val ok: Boolean? = null,
    val record: ReminderRecord? = null,
    val error: String? = null
)
