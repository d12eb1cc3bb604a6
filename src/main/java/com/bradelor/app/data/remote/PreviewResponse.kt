/*
 * Preview reply carrying optional HTML, a success flag or an error.
 */
package com.bradelor.app.data.remote

data class PreviewResponse(
    val ok: Boolean? = null,
    val html: String? = null,
    val error: String? = null
)
