/*
 * Inverts a caller-owned expanded flag, so two calls restore it.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

class ProfileCardToggleExpand(private val expanded: MutableState<Boolean>) {
    operator fun invoke() {
        expanded.value = !expanded.value
    }
}
