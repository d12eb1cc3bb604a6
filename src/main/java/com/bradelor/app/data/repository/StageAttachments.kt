/*
 * Copies picked Uris into local attachment storage one by one as Attachments. A failing Uri is
 * skipped rather than stopping the loop, and only the first failure's message is returned.
 */
package com.bradelor.app.data.repository

import android.net.Uri

import com.bradelor.app.data.AppModules
import com.bradelor.app.data.local.LocalFiles
import com.bradelor.app.data.model.Attachment
import com.bradelor.app.util.extensionOf
import com.bradelor.app.util.FileHelper

// 把选中的 Uri 读成字节、写入本地,返回暂存 Attachment 列表 + 第一个错误(无则 null)。
internal suspend fun stageAttachments(uris: List<Uri>, entryId: String, type: String, startSlot: Int): Pair<List<Attachment>, String?> {
    val helper = FileHelper(AppModules.appContext)
    val acs = mutableListOf<Attachment>()
    var firstErr: String? = null
    // Slots follow each Uri's position in the input, so a failure leaves a gap: with startSlot 3
    // and the second of three failing, slots 3 and 5 are used.
    uris.forEachIndexed { i, uri ->
        runCatching {
            val bytes = helper.readBytes(uri)
            val name = helper.fileName(uri)
            // A blank extension falls back to .jpg.
            val ext = extensionOf(name).ifBlank { ".jpg" }
            val local = LocalFiles.saveAttachment(entryId, type, startSlot + i, bytes, ext)
            acs += Attachment(
                name = name, size = bytes.size.toLong(), ext = ext, local = local,
            )
        }.onFailure { e ->
            if (firstErr == null) firstErr = e.localizedMessage ?: e::class.simpleName ?: "读取失败"
        }
    }
    return acs to firstErr
}
