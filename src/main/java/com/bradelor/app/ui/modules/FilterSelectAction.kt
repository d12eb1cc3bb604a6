/*
 * Click handler that replaces the current filter value with its fixed key.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

internal class FilterSelectAction(
    private val key: String,
    private val filter: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        filter.value = key
    }
}
