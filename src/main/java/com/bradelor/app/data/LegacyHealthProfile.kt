package com.bradelor.app.data

/**
 * Internal so SettingsStore can migrate it; all defaults allow construction without arguments.
 */
internal data class LegacyHealthProfile(
    val member: String = "",
    val meds: List<String> = emptyList(),
    val chronic: List<String> = emptyList(),
    val cautions: List<String> = emptyList(),
    val allergies: List<String> = emptyList(),
    val bloodType: String = "",
    val updatedAt: String = "",
)
