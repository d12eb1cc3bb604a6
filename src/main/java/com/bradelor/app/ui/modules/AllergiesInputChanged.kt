/*
 * Copies the allergies text into its state, unchanged, on each edit.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

class AllergiesInputChanged(
    private val allergiesState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
                                    // No cleanup happens here; ProfileEditorSaveAction later
                                    // splits the text into trimmed, non-empty lines.
                                    allergiesState.value = value
                                }
}
