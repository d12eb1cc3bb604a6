/*
 * Wraps a Compose string state as a plain callback that overwrites the state's value with whatever
 * text it is given.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

internal class BodyTextSetter(private val body: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        body.value = text
    }
}
