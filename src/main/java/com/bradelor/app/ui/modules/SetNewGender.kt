/*
 * Passes the dialog's typed gender text unchanged to setNewGender for the shared gender state.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

// 更新性别（成员弹窗）
internal class SetNewGender(
    private val newGender: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        setNewGender(newGender, value)
    }
}
