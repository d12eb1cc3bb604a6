/*
 * Draws one CSV table row as a horizontal strip of fixed-width text cells. Row 0 is styled as a
 * bold header, and the remaining rows are shaded alternately so adjacent rows stay
 * distinguishable.
 */
package com.bradelor.app.ui.modules

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class CsvTableRowContent(
    private val items: List<List<String>>,
    private val cols: Int
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        i: Int
    ) {
            val row = items[i]
            val isHeader = i == 0
            // Row 0 always gets the header tint. Later even rows use plain surface, and odd rows
            // use a 30% translucent surfaceVariant, so row 1 is shaded and row 2 is plain.
            val rowBg = when {
                isHeader -> MaterialTheme.colorScheme.surfaceVariant
                i % 2 == 0 -> MaterialTheme.colorScheme.surface
                else -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f)
            }
            Row(
                modifier = Modifier.background(rowBg),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Every row draws exactly cols cells, so ragged rows still line up in 140 dp
                // columns under the header.
                for (c in 0 until cols) {
                    // A missing cell, such as column 3 in a row with only two fields, shows as an
                    // empty string instead of throwing an index error.
                    val cell = row.getOrElse(c) { "" }
                    Text(
                        text = cell,
                        modifier = Modifier
                            .width(140.dp)
                            .padding(horizontal = 8.dp, vertical = 6.dp),
                        fontWeight = if (isHeader) FontWeight.SemiBold else FontWeight.Normal,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
    }
}
