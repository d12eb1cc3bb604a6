package com.bradelor.app.ui.modules

import com.bradelor.app.data.model.ReminderRecord

/**
 * Private to this file; record is nullable, so users must handle null.
 */
private data class EditorTarget(
    val kind: String,
    val record: ReminderRecord?,
)
