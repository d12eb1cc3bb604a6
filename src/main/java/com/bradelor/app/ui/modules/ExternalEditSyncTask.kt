/*
 * Pulls the externally edited file's bytes back into the view model, then deletes that file. Both
 * reading and deleting run on the IO dispatcher, so the task must be invoked from a coroutine.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.State
import com.bradelor.app.util.FileHelper
import com.bradelor.app.util.extensionOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 同步更改任务。 */
internal class ExternalEditSyncTask(
    private val vm: DocViewerViewModel, private val fileHelper: FileHelper,
    private val session: ExternalEditSession, private val path: State<String?>
) {
    suspend operator fun invoke() {
        // Any exception thrown while reading becomes null, so a failed read is reported to the
        // user rather than thrown.
        val bytes = withContext(Dispatchers.IO) { runCatching { fileHelper.readBytes(session.uri) }.getOrNull() }
        if (bytes == null) vm.say("读取文件失败，无法同步") else vm.syncExternalBytes(bytes, extensionOf(path.value ?: ""))
        // The delete runs after both the success branch and the failure branch.
        withContext(Dispatchers.IO) { fileHelper.deleteMedia(session.uri) }
    }
}
