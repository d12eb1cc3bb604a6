/*
 * Reply listing members and health profiles; lists default empty, canEdit false.
 */
package com.bradelor.app.data.remote

data class HealthProfilesResponse(
    val members: List<String> = emptyList(),
    val profiles: List<RemoteHealthProfile> = emptyList(),
    val canEdit: Boolean = false,
    val error: String? = null
)
