/*
 * A parameterless callback that does nothing when it is invoked.
 */
package com.bradelor.app.ui.modules

private object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
