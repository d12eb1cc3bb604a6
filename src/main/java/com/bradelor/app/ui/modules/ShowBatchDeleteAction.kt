/*
 * Raises the batch-delete dialog flag when invoked; confirming and deleting are left to the code
 * that reads it.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

/** Opens the batch-delete dialog. */
internal class ShowBatchDeleteAction(private val showBatchDelete: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showBatchDelete.value = true
    }
}
