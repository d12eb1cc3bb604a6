/*
 * A text-change callback that writes each new value into the subfolder name state unchanged.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

internal class SetSubFolderName(
    private val subFolderName: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        subFolderName.value = value
    }
}
