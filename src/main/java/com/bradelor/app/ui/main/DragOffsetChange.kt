/*
 * Applies each drag step to a shared horizontal offset and marks the pointer change consumed
 * before moving it.
 */
package com.bradelor.app.ui.main

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange

internal class DragOffsetChange(
    private val revealPx: Float,
    private val offsetX: MutableState<Float>,
) : (PointerInputChange, Float) -> Unit {

    override fun invoke(
        change: PointerInputChange,
        delta: Float,
    ) {
        change.consume()

        // Clamped: offset 100 plus delta 50 with revealPx 120 gives 120.
        offsetX.value = (offsetX.value + delta).coerceIn(
            0f,
            revealPx
        )
    }
}
