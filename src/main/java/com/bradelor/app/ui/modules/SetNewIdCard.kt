/*
 * Passes the dialog's typed ID card text unchanged to setNewIdCard for the shared state.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

// 更新身份证号（成员弹窗）
internal class SetNewIdCard(
    private val newIdCard: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        setNewIdCard(newIdCard, value)
    }
}
