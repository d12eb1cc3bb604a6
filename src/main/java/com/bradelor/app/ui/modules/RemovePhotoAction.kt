/*
 * Binds a fixed entry index and the shared removal queue to removePhoto, which gives a callback
 * that takes only the photo.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.bradelor.app.data.model.MedItem

class RemovePhotoAction(
    private val index: Int,
    private val removedPhotos: SnapshotStateList<String>,
    private val medItemsState: MutableState<List<MedItem>>
) : (String) -> Unit {
    override fun invoke(photo: String) {
                    removePhoto(removedPhotos, medItemsState, index, photo)
                }
}
