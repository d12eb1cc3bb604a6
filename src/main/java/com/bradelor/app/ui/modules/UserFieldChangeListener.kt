/*
 * Text-change callback that forwards each new string, unchanged, to setUser with the held state.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

internal class UserFieldChangeListener(
    private val vUserState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        setUser(vUserState, value)
    }
}
