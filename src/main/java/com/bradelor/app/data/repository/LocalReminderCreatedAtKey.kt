/*
 * Sort key that orders reminder records by their creation time.
 */
package com.bradelor.app.data.repository

import com.bradelor.app.data.model.ReminderRecord

internal val LocalReminderCreatedAtKey: (ReminderRecord) -> Comparable<*> = { it.createdAt }
