/*
 * Sets the shared menu-visibility flag to true when invoked, serving as a no-argument click
 * handler.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

/** Opens the move-to-folder menu. */
internal class OpenMoveMenuAction(private val moveMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        moveMenu.value = true
    }
}
