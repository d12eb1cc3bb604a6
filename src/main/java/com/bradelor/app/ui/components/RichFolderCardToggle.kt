/*
 * Adapts a no-argument callback to a Boolean listener, ignoring the value passed.
 */
package com.bradelor.app.ui.components

internal class RichFolderCardToggle(private val onToggle: () -> Unit) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = onToggle()
}
