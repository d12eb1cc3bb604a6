/*
 * Ends an external edit without syncing it back: if a session exists, its file is deleted in the
 * background, and both the session and the pending change are reset at once.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState
import com.bradelor.app.util.FileHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 收尾：删除临时文件，清空编辑会话和待处理的更改。 */
internal class ExternalEditDismiss(
    private val editSession: MutableState<ExternalEditSession?>,
    private val scope: CoroutineScope, private val fileHelper: FileHelper,
    private val pendingChange: MutableState<ExternalEditChange?>
) : () -> Unit {
    override fun invoke() {
        // The session is captured here before the next line nulls it. The launched delete is not
        // awaited, so the state is cleared before the file is actually gone.
        editSession.value?.let { session -> scope.launch { withContext(Dispatchers.IO) { fileHelper.deleteMedia(session.uri) } } }
        editSession.value = null; pendingChange.value = null
    }
}
