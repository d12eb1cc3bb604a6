/*
 * Writes each edited description string straight into the shared desc state.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

internal class DescChangeHandler(private val desc: MutableState<String>) : ((String) -> Unit) {
    override fun invoke(value: String) {
        desc.value = value
    }
}
