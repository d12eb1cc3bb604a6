/*
 * Stateless key function that identifies a reminder by its id.
 */
package com.bradelor.app.ui.modules

import com.bradelor.app.data.model.ReminderRecord

internal object ReminderIdSelector : (ReminderRecord) -> Any { override fun invoke(record: ReminderRecord) = record.id }
