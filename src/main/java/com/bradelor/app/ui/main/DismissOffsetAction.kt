/*
 * Resets the shared offset to zero before calling the dismiss callback, so the callback sees the
 * closed position.
 */
package com.bradelor.app.ui.main

import androidx.compose.runtime.MutableState

internal class DismissOffsetAction(
    private val onDismiss: () -> Unit,
    private val offsetX: MutableState<Float>,
) : () -> Unit {

    override fun invoke() {
        offsetX.value = 0f

        onDismiss()
    }
}
