/*
 * Composable callable that draws one tag as small single-line text with a hash sign in front.
 */
package com.bradelor.app.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** One tag label on an entry card. */
internal class ListEntryCardLabel(private val tag: String) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // For tag "news" the text shown is "#news", padded 6dp sideways and 2dp vertically.
        Text("#$tag", Modifier.padding(horizontal = 6.dp, vertical = 2.dp), maxLines = 1,
            style = MaterialTheme.typography.labelSmall)
    }
}
