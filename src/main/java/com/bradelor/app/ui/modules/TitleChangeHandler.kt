/*
 * Writes each edited title string straight into the shared title state.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

internal class TitleChangeHandler(private val title: MutableState<String>) : ((String) -> Unit) {
    override fun invoke(value: String) {
        title.value = value
    }
}
