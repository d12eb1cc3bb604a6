/*
 * Updates the member dialog's age field from typed text, storing only a cleaned digit string.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

// 更新年龄数字（成员弹窗）
internal class SetNewAgeDigits(
    private val newAge: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Non-digits are dropped, then at most three remain: "a12b345" becomes "123".
        setNewAge(newAge, value.filter(Char::isDigit).take(3))
    }
}
