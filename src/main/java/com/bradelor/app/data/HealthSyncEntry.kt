/*
 * Local and remote update stamps plus server medications; remote defaults to null.
 */
package com.bradelor.app.data

data class HealthSyncEntry(
    val localUpdatedAt: String = "",
    val remoteUpdatedAt: String? = null,
    val serverMeds: List<SyncMed> = emptyList(),
)
