/*
 * Renames the medication entry at a fixed index by building a copy of the list with only that item
 * replaced.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState
import com.bradelor.app.data.model.MedItem

class MedItemNameChanged(
    private val medItemsState: MutableState<List<MedItem>>,
    private val index: Int
) : (String) -> Unit {
    override fun invoke(value: String) {
                        // If the index lies outside the list, no item matches, and the list is
                        // rebuilt unchanged.
                        medItemsState.value = medItemsState.value.mapIndexed { i, m -> if (i == index) m.copy(name = value) else m }
                    }
}
