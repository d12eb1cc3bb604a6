package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

// 只保留数字，最多 3 位
internal class RemindDaysFilter(private val remindDays: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        // Keeps only digit characters, then at most the first three, e.g. "1a2b345" becomes "123".
        remindDays.value = value.filter { it.isDigit() }.take(3)
    }
}
