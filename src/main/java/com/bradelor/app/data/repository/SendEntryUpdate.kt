package com.bradelor.app.data.repository

import com.bradelor.app.data.local.EntryEntity
import com.bradelor.app.data.model.UpdateEntryRequest

/** Sends the edited entry with the old meta (without "tags") and the tags separately. */
internal suspend fun HomeRepository.sendEntryUpdate(
    cur: EntryEntity, next: EntryEntity, old: Map<String, Any?>, tags: List<String>,
) {
    // Tags go in their own field, so "tags" is dropped from metadata. An empty tag list is sent as
    // null.
    api.updateEntry(
        cur.remoteId ?: return,
        UpdateEntryRequest(
            next.title, next.content.orEmpty(),
            metadata = old.filterKeys { it != "tags" },
            tags = tags.ifEmpty { null },
        ),
    )
}
