/*
 * Writes text input into the days state with every non-digit character removed.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

internal class SetDaysDigitsOnly(
    private val days: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(input: String) {
        // For example, "1a2" becomes "12", and all-letter input leaves an empty string.
        days.value = input.filter(Char::isDigit)
    }
}
