/*
 * Cancels a pending subfolder delete by setting the target folder back to null.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState
import com.bradelor.app.data.model.Folder

private class ClearSubDeleteTarget(
    private val subDeleteTarget: MutableState<Folder?>,
) : () -> Unit {
    override fun invoke() {
        subDeleteTarget.value = null
    }
}
