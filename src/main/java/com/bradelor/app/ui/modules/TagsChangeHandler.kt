/*
 * Stores raw comma-separated tag text; SaveEntryAction splits it on save.
 */
package com.bradelor.app.ui.modules

internal class TagsChangeHandler(private val tagsText: androidx.compose.runtime.MutableState<String>) :
    (String) -> Unit {
    override fun invoke(value: String) {
        tagsText.value = value
    }
}
