/*
 * Removes the medication entry at a fixed index from the list state and queues that entry's photos
 * for later deletion.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.bradelor.app.data.model.MedItem

class RemoveMedItemAction(
    private val removedPhotos: SnapshotStateList<String>,
    private val item: MedItem,
    private val medItemsState: MutableState<List<MedItem>>,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
                    // 移除条目的照片记入 removedPhotos，保存时再 deleteAttachment；这里只改内存状态。
                    removedPhotos.addAll(item.photos)
                    // item and index are captured separately, so they must point to the same entry
                    // for the queued photos to belong to the entry that is removed. An index
                    // outside the list removes nothing.
                    medItemsState.value = medItemsState.value.filterIndexed { i, _ -> i != index }
                }
}
