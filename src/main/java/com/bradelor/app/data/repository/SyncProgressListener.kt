package com.bradelor.app.data.repository

import com.bradelor.app.data.sync.SyncProgress

/**
 * 不上报进度的回调（静默同步）。
 */
internal val SyncProgressListener: (SyncProgress) -> Unit = { _ -> }
