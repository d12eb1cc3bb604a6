/*
 * Copies the gender text into its state as typed; ProfileEditorSaveAction trims it on save.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

class GenderInputChanged(
    private val genderState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
              genderState.value = value
            }
}
