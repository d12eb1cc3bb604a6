/*
 * Opens the batch delete confirmation by setting its visibility flag to true.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

private class ShowBatchDeleteDialog(
    private val showSubBatchDelete: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSubBatchDelete.value = true
    }
}
