package com.bradelor.app.ui.main

import androidx.compose.runtime.MutableState

// Snaps the row fully open or closed depending on how far it was dragged.
internal class SnapOffsetAction(
    private val revealPx: Float,
    private val offsetX: MutableState<Float>,
) : () -> Unit {

    override fun invoke() {
        // The halfway mark decides: with revealPx 80, an offset of 41 opens to 80 and 40 closes to
        // 0.
        offsetX.value = if (offsetX.value > revealPx / 2f) revealPx else 0f
    }
}
