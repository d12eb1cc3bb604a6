/*
 * Holds pull counts, each defaulting to zero, plus an optional message.
 */
package com.bradelor.app.data.repository

data class SyncPullSummary(val added: Int = 0, val updated: Int = 0, val removed: Int = 0, val failed: Int = 0, val message: String? = null)
