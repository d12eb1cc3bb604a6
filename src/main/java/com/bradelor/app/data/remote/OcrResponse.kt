/*
 * OCR request reply; every field is nullable and defaults to null.
 */
package com.bradelor.app.data.remote

data class OcrResponse(
    val ok: Boolean? = null,
    val processing: Boolean? = null,
    val note: String? = null,
    val error: String? = null
)
