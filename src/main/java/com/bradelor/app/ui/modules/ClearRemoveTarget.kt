/*
 * Cancels a pending member removal by resetting the shared removal target to null.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

// 取消删除成员
internal class ClearRemoveTarget(
    private val removeTarget: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        setRemoveTarget(removeTarget, null)
    }
}
