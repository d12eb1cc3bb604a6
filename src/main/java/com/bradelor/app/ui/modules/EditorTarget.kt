package com.bradelor.app.ui.modules

import com.bradelor.app.data.model.ReminderRecord

/**
 * Shared by the reminder pieces; record is nullable, so users must handle null.
 */
internal data class EditorTarget(
    val kind: String,
    val record: ReminderRecord?,
)
