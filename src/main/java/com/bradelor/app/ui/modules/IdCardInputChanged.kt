/*
 * Stores the ID card text as typed; ProfileEditorSaveAction trims and uppercases it on save.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

class IdCardInputChanged(
    private val idCardState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
              idCardState.value = value
            }
}
