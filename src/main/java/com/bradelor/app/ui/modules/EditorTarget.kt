package com.bradelor.app.ui.modules

import com.bradelor.app.data.model.ReminderRecord

/**
 * Target of the reminder editor: the kind to create, plus the record when editing (null for a new one).
 */
internal data class EditorTarget(
    val kind: String,
    val record: ReminderRecord?,
)
