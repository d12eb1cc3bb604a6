/*
 * Callback object whose invocation does nothing and returns Unit.
 */
package com.bradelor.app.ui.components

internal object ErrorViewAction : () -> Unit {
    override fun invoke() = Unit
}
