package com.bradelor.app.data.repository

import com.bradelor.app.data.sync.SyncProgress

// 忽略推送进度。
internal val NO_PUSH_PROGRESS: (SyncProgress) -> Unit = {}
