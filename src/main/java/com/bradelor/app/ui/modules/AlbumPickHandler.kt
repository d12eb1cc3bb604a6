/*
 * Takes picked image URIs, clears albumFor, then in a coroutine on scope saves the files through
 * the repository and adds the returned paths to the photos of the item at idx.
 */
package com.bradelor.app.ui.modules

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.bradelor.app.data.model.MedItem
import com.bradelor.app.data.repository.HomeRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AlbumPickHandler(
    private val scope: CoroutineScope, private val idx: Int,
    private val medItems: MutableState<List<MedItem>>, private val albumFor: MutableState<Int?>,
    private val repo: HomeRepository
) : (List<Uri>) -> Unit {
    override fun invoke(uris: List<Uri>) {
        // This runs before the launch, so the picker state clears at once, before any saving
        // starts.
        albumFor.value = null
        scope.launch {
            val paths = repo.saveAttachments(uris)
            // Append the saved photos to the item at idx, if it still exists
            val list = medItems.value.toMutableList()
            if (idx in list.indices) {
                val old = list[idx]
                // Replacing the entry with a copy in a new list gives medItems a new value.
                list[idx] = old.copy(photos = old.photos + paths)
                medItems.value = list
            }
        }
    }
}
