package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

/**
 * Callback that clears albumFor to null, the same reset the attachment callback does.
 */
internal class ProfileAlbumResetLambda(private val albumFor: MutableState<Int?>) : () -> Unit {
    override fun invoke() { albumFor.value = null }
}
