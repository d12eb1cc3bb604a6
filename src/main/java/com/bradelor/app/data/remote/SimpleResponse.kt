/*
 * Generic reply with an ok flag and error text, both nullable.
 */
package com.bradelor.app.data.remote

data class SimpleResponse(val ok: Boolean? = null, val error: String? = null)
