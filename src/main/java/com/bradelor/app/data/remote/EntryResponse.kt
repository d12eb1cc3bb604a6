/*
 * Wraps one optional entry with an optional ok flag and error.
 */
package com.bradelor.app.data.remote

import com.bradelor.app.data.model.Entry

data class EntryResponse(
    val entry: Entry? = null,
    val ok: Boolean? = null,
    val error: String? = null
)
