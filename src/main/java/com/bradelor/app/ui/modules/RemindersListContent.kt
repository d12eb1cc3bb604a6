/*
 * Builds the lazy-list body with one item per record. Items are keyed by record id, so rows keep
 * their state when the list changes, and their content type comes from NoContentType.
 */
package com.bradelor.app.ui.modules

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import com.bradelor.app.data.model.ReminderRecord

internal class RemindersListContent(
    private val list: List<ReminderRecord>,
    private val editor: MutableState<EditorTarget?>,
    private val toBeDeleted: MutableState<ReminderRecord?>
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        // Lazy-list keys must be unique, so two records sharing an id would make the list throw.
        lazyListScope.items(list.size, key = ItemKeyAt(ReminderIdSelector, list),
            contentType = ItemContentTypeAt(NoContentType, list)) { index ->
            ReminderItemContent(list, editor, toBeDeleted, index)
        }
    }
}
