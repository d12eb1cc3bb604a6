/*
 * Copies each picked Uri into private storage under a random att- name and returns what
 * LocalFiles.save gives back for each.
 */
package com.bradelor.app.data.repository

import android.net.Uri
import com.bradelor.app.data.AppModules
import com.bradelor.app.data.local.LocalFiles
import com.bradelor.app.util.extensionOf
import com.bradelor.app.util.FileHelper
import java.util.UUID

// 私有文件名见 LocalFiles。读取失败则宽容丢弃。
internal fun saveAttachments(uris: List<Uri>, type: String): List<String> {
    val helper = FileHelper(AppModules.appContext)
    // Any Uri that fails to read or save is dropped, so the list may be shorter than the input.
    return uris.mapNotNull { uri ->
        runCatching {
            LocalFiles.save("att-${UUID.randomUUID()}", type, helper.readBytes(uri),
                extensionOf(helper.fileName(uri)).ifBlank { ".jpg" })
        }.getOrNull()
    }
}
