/*
 * Text-change callback that forwards each new string, unchanged, to setPass with the held state.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

internal class PassFieldChangeListener(
    private val vPassState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        setPass(vPassState, value)
    }
}
