/*
 * Passes the dialog's typed member name unchanged to setNewMember for the shared name state.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

// 更新成员姓名（成员弹窗）
internal class SetNewMemberName(
    private val newMember: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        setNewMember(newMember, value)
    }
}
