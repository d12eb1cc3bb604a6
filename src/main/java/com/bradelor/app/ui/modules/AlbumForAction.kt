/*
 * Marks which medication entry's album is open by writing that entry's index into a nullable
 * state.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

class AlbumForAction(
    private val index: Int,
    private val albumForState: MutableState<Int?>
) : () -> Unit {
    override fun invoke() {
                                    // The index is fixed when the action is built, so each entry
                                    // needs its own instance.
                                    albumForState.value = index  // 本条相册
                                }
}
