package com.bradelor.app.data

/**
 * Private to this file; all defaults allow construction without arguments.
 */
private data class LegacyHealthProfile(
    val member: String = "",
    val meds: List<String> = emptyList(),
    val chronic: List<String> = emptyList(),
    val cautions: List<String> = emptyList(),
    val allergies: List<String> = emptyList(),
    val bloodType: String = "",
    val updatedAt: String = "",
)
