/*
 * No-argument callback that only passes false to setShowMediaPicker for the held state.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

internal class HideMediaPicker(
    private val showMediaPickerState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowMediaPicker(showMediaPickerState, false)
    }
}
