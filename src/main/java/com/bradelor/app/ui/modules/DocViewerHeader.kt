/*
 * Renders the viewer's two-line header: the entry title, then a subtitle whose form depends on how
 * many attachments are loaded.
 */
package com.bradelor.app.ui.modules

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import com.bradelor.app.data.model.Attachment
import com.bradelor.app.data.model.Entry
import com.bradelor.app.util.DocPreview

@Composable
internal fun DocViewerHeader(
    entry: Entry?,
    atts: State<List<Attachment>>,
    activeIdx: State<Int>,
    path: State<String?>,
) {
    Column {
        // A blank title falls back to an untitled placeholder, and a null entry shows a generic
        // document label.
        Text(entry?.title?.ifBlank { "未命名" } ?: "文档", fontWeight = FontWeight.SemiBold, maxLines = 1)
        // With two or more attachments the subtitle shows the count and the 1-based position, so
        // activeIdx 0 of 3 reads as item 1 of 3. Otherwise it shows the type label, and adds the
        // size only when path is non-null.
        Text(if (atts.value.size > 1) "共 ${atts.value.size} 个附件 · 正在看第 ${activeIdx.value + 1} 个（${DocPreview.label(path.value)}）" else DocPreview.label(path.value) + (path.value?.let { " · ${sizeText(it)}" } ?: ""), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
    }
}
