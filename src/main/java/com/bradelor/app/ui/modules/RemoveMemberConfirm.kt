/*
 * Confirms removal of the named member through the view model, then resets the shared removal
 * target to null.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

// 确认删除成员
internal class RemoveMemberConfirm(
    private val vm: HealthHomeViewModel,
    private val name: String,
    private val removeTarget: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        vm.removeMember(name)
        setRemoveTarget(removeTarget, null)
    }
}
