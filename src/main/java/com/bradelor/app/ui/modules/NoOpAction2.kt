package com.bradelor.app.ui.modules

/**
 * A second do-nothing callback that behaves the same as NoOpAction.
 */
private object NoOpAction2 : () -> Unit {
    override fun invoke() = Unit
}
