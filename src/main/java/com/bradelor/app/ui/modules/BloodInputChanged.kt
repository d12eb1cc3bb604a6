/*
 * Writes each new text value straight into the blood state.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

internal class BloodInputChanged(private val blood: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) { blood.value = value }
}
