/*
 * Writes each edited name string straight into the shared vName state.
 */
package com.bradelor.app.ui.modules

internal class NameChangeHandler(private val vName: androidx.compose.runtime.MutableState<String>) :
    (String) -> Unit {
    override fun invoke(value: String) {
        vName.value = value
    }
}
