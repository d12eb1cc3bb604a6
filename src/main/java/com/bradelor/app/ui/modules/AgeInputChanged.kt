/*
 * Writes the age text that the user typed into the shared age state.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

// 年龄输入：只保留数字，最多 3 位
class AgeInputChanged(
    private val ageState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
              // Example: "12a345" keeps the digits "12345", and take(3) then gives "123".
              ageState.value = value.filter { c -> c.isDigit() }.take(3)
            }
}
