/*
 * Runs the network-back catch-up sync and discards any exception it throws.
 */
package com.bradelor.app.data.repository

import com.bradelor.app.data.sync.RealtimeSync

/** 网络恢复后触发实时同步的补偿同步；失败被忽略。 */
internal suspend fun syncOnNetworkAvailableAction(): Unit {
    runCatching { RealtimeSync.syncOnNetworkBack() }
}
