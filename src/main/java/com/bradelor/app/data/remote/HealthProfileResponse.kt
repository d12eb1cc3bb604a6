/*
 * Response body carrying one optional health profile, success flag or error.
 */
package com.bradelor.app.data.remote

data class HealthProfileResponse(
    val ok: Boolean? = null,
    val profile: RemoteHealthProfile? = null,
    val error: String? = null
)
