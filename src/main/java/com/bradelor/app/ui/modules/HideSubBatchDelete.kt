/*
 * Closes the batch delete confirmation by setting its visibility flag to false.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

internal class HideSubBatchDelete(
    private val showSubBatchDelete: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSubBatchDelete.value = false
    }
}
