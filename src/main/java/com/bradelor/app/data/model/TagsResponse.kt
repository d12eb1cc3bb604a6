/*
 * Wraps a list of tags, empty by default, plus an optional error.
 */
package com.bradelor.app.data.model

data class TagsResponse(
    val tags: List<TagItem> = emptyList(),
    val error: String? = null,
)
