package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

/**
 * Callback form of the body state; each call replaces the whole text.
 */
internal class BodyTextSetter(private val bodyDelegate: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) {
        bodyDelegate.value = text
    }
}
