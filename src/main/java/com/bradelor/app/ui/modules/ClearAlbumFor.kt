package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

/**
 * Callback that clears albumFor to null, the same reset AlbumPickHandler does.
 */
internal class ClearAlbumFor(private val albumFor: MutableState<Int?>) : () -> Unit {
    override fun invoke() { albumFor.value = null }
}
