package com.bradelor.app.data.repository

import com.bradelor.app.data.sync.SyncProgress

// Progress callback that ignores every update.
internal val PollProgressObserver: (SyncProgress) -> Unit = { _ -> }
