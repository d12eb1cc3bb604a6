/*
 * Pairs a before and an after Long, and equality compares both values.
 */
package com.bradelor.app.ui.modules

data class ExternalEditChange(
    val before: Long,
    val after: Long,
)
