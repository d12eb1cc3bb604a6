/*
 * Opens the add-member dialog by passing its visibility flag and the name, age, gender and ID card
 * field states together to openAddMember.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

// 打开添加成员弹窗
internal class OpenAddMemberAction(
    private val showAddMember: MutableState<Boolean>,
    private val newMember: MutableState<String>,
    private val newAge: MutableState<String>,
    private val newGender: MutableState<String>,
    private val newIdCard: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        openAddMember(showAddMember, newMember, newAge, newGender, newIdCard)
    }
}
