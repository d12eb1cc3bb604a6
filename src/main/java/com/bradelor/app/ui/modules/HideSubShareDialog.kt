/*
 * Closes the subfolder share dialog by setting its visibility flag to false.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

internal class HideSubShareDialog(
    private val showSubShareDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSubShareDialog.value = false
    }
}
