/*
 * Clears the shared menu-visibility flag when invoked, serving as a ready-made no-argument click
 * handler.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

/** Closes the move-to-folder menu. */
internal class CloseMoveMenuAction(private val moveMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        moveMenu.value = false
    }
}
