/*
 * Draws the inner content of a PDF export button. While exporting is true it shows a small spinner
 * and an in-progress label, and otherwise a PDF icon and an export label.
 */
package com.bradelor.app.ui.modules

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.exportPdfButtonContent(exporting: MutableState<Boolean>) {
    // The value is read during composition, so a change to exporting recomposes this content and
    // swaps both the glyph and the text.
    if (exporting.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            strokeWidth = 2.dp,
        )
    } else {
        Icon(Icons.Filled.PictureAsPdf, contentDescription = null, modifier = Modifier.size(18.dp))
    }
    // The spacer sits outside the branch, so the gap before the label stays 4dp in both states.
    Spacer(Modifier.width(4.dp))
    Text(if (exporting.value) "导出中…" else "导出 PDF")
}
