/*
 * Cancels a pending subfolder rename by setting the rename target back to null.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState
import com.bradelor.app.data.model.Folder

internal class ClearSubRenameTarget(
    private val subRenameTarget: MutableState<Folder?>,
) : () -> Unit {
    override fun invoke() {
        subRenameTarget.value = null
    }
}
