/*
 * A single shared action object whose invoke does nothing at all.
 */
package com.bradelor.app.ui.modules

internal object HealthHomeNoOpAction : () -> Unit {
    override fun invoke() {}
}
