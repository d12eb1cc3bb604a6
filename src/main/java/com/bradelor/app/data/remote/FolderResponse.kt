/*
 * Wraps one optional folder with an optional ok flag and error.
 */
package com.bradelor.app.data.remote

import com.bradelor.app.data.model.Folder

data class FolderResponse(
    val ok: Boolean? = null,
    val folder: Folder? = null,
    val error: String? = null
)
