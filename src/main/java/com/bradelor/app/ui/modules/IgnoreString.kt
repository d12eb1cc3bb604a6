/*
 * A string callback that ignores its argument and does nothing.
 */
package com.bradelor.app.ui.modules

internal object IgnoreString : (String) -> Unit {
    override fun invoke(value: String) = Unit
}
