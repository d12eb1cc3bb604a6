/*
 * Callback object with an empty body, so invoking it has no effect.
 */
package com.bradelor.app.ui.components

internal object ModuleFolderCardAction : () -> Unit { override fun invoke() = Unit }
