/*
 * A private progress callback that discards every SyncProgress it receives.
 */
package com.bradelor.app.data.repository

import com.bradelor.app.data.sync.SyncProgress

private val syncFromServerProgressNoOp: (SyncProgress) -> Unit = {}
