/*
 * Detects an outside edit to a file by comparing its current snapshot, read on the IO dispatcher,
 * with the snapshot stored in the session.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState
import com.bradelor.app.util.FileHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun checkExternalEdit(
    session: ExternalEditSession,
    helper: FileHelper,
    pendingChange: MutableState<ExternalEditChange?>
) {
    val current = withContext(Dispatchers.IO) { currentSnapshot(helper, session) }
    // A null snapshot changes nothing. A matching size and date also leave any earlier pending
    // change in place.
    if (current != null && (current.size != session.snapshot.size || current.dateModified != session.snapshot.dateModified)) {
        pendingChange.value = ExternalEditChange(session.snapshot.size, current.size)
    }
}
