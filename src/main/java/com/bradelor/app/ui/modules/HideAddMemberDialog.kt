/*
 * Closes the add-member dialog by setting its shared visibility flag to false.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

// 关闭添加成员弹窗
internal class HideAddMemberDialog(
    private val showAddMember: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowAddMember(showAddMember, false)
    }
}
