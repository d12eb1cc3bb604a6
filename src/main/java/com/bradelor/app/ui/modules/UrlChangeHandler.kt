/*
 * Writes each edited URL text into vUrl untrimmed; SaveEntryAction trims it later.
 */
package com.bradelor.app.ui.modules

internal class UrlChangeHandler(private val vUrl: androidx.compose.runtime.MutableState<String>) :
    (String) -> Unit {
    override fun invoke(value: String) {
        vUrl.value = value
    }
}
