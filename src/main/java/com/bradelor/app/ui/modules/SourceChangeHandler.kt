/*
 * Stores each new source text in the shared source state unchanged.
 */
package com.bradelor.app.ui.modules

internal class SourceChangeHandler(private val source: androidx.compose.runtime.MutableState<String>) :
    (String) -> Unit {
    override fun invoke(value: String) {
        source.value = value
    }
}
