/*
 * Runs the same staging loop as for attachments, but each Uri's bytes go through
 * LocalFiles.saveLocationPhoto. A failing Uri is skipped, and only the first error message is
 * returned beside the staged list.
 */
package com.bradelor.app.data.repository

import android.net.Uri

import com.bradelor.app.data.AppModules
import com.bradelor.app.data.local.LocalFiles
import com.bradelor.app.data.model.Attachment
import com.bradelor.app.util.extensionOf
import com.bradelor.app.util.FileHelper

internal suspend fun stageLocationPhotos(uris: List<Uri>, entryId: String, type: String, startSlot: Int): Pair<List<Attachment>, String?> {
    val helper = FileHelper(AppModules.appContext)
    val acs = mutableListOf<Attachment>()
    var firstErr: String? = null
    // The slot is startSlot + i even after a failure, so with startSlot 0 and the first Uri
    // failing, only slot 1 is stored.
    uris.forEachIndexed { i, uri ->
        runCatching {
            val bytes = helper.readBytes(uri)
            val name = helper.fileName(uri)
            val ext = extensionOf(name).ifBlank { ".jpg" }
            val local = LocalFiles.saveLocationPhoto(entryId, type, startSlot + i, bytes, ext)
            acs += Attachment(
                name = name, size = bytes.size.toLong(), ext = ext, local = local,
            )
        }.onFailure { e ->
            if (firstErr == null) firstErr = e.localizedMessage ?: e::class.simpleName ?: "读取失败"
        }
    }
    return acs to firstErr
}
