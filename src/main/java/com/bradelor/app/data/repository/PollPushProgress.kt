package com.bradelor.app.data.repository

import com.bradelor.app.data.sync.SyncProgress

/**
 * Progress listener used during polling; it ignores all progress updates.
 */
internal object PollPushProgress : (SyncProgress) -> Unit {
    /**
     * Discards every update, so polling reports no sync progress anywhere.
     */
    override fun invoke(p: SyncProgress) = Unit
}
