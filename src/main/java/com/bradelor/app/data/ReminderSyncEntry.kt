/*
 * Holds a local update stamp and a remote one that may be null.
 */
package com.bradelor.app.data

data class ReminderSyncEntry(
    val localUpdatedAt: String = "",
    val remoteUpdatedAt: String? = null,
)
