package com.bradelor.app.ui.import_

import androidx.compose.runtime.MutableState

/** Dismiss callback for the media picker: hides it. */
internal class HideMediaPickerAction(
    private val showMediaPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Dismissing only clears the flag; no import runs and onResult stays uncalled.
        showMediaPicker.value = false
    }
}
