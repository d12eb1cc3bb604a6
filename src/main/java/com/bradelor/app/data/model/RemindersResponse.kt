/*
 * Holds reminder results, a nullable dismissed list and an optional error.
 */
package com.bradelor.app.data.model

data class RemindersResponse(
    val results: List<ReminderItem> = emptyList(),
    val dismissed: List<String>? = null,
    val error: String? = null
)
