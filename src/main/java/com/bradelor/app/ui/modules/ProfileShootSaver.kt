/*
 * Saves one image URI through the repository and appends the returned paths to the photos of the
 * item at idx; saveShot suspends, so callers need a coroutine.
 */
package com.bradelor.app.ui.modules

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.bradelor.app.data.model.MedItem
import com.bradelor.app.data.repository.HomeRepository

internal class ProfileShootSaver(
    private val idx: Int, private val medItems: MutableState<List<MedItem>>,
    private val repo: HomeRepository, private val uri: Uri
) {
    suspend fun saveShot() {
        val paths = repo.saveAttachments(listOf(uri))
        // Append the saved photo to the item at idx, if it still exists
        val list = medItems.value.toMutableList()
        if (idx in list.indices) {
            val old = list[idx]
            list[idx] = old.copy(photos = old.photos + paths)
            // A new list is assigned rather than the old one mutated, so the state's value
            // changes.
            medItems.value = list
        }
    }
}
