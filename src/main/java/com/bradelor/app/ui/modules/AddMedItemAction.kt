/*
 * Appends one new default MedItem to the end of the shared medication list.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState
import com.bradelor.app.data.model.MedItem

class AddMedItemAction(
    private val medItemsState: MutableState<List<MedItem>>
) : () -> Unit {
    override fun invoke() {
              // Builds a new list and assigns it, so the state receives a new value.
              medItemsState.value = medItemsState.value + MedItem()
            }
}
