/*
 * Renders one visit entry as a clickable card with a date and member line, a title, an optional
 * source line, a two-line content preview and an attachment count, plus a delete icon. Tapping the
 * card calls onOpen, and only the icon calls onDelete.
 */
package com.bradelor.app.ui.modules

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.bradelor.app.data.model.Entry

// 一次就诊：日期与成员、医院、诊断，附件数；点按打开，图标删除。
@Composable
internal fun VisitRow(e: Entry, onOpen: () -> Unit, onDelete: () -> Unit) {
    // Metadata may be null, and orEmpty turns it into an empty map. Values are read with as?, so a
    // missing or non-String member or source counts as absent.
    val meta = e.metadata.orEmpty()
    val member = meta["member"] as? String
    val source = (meta["source"] as? String).orEmpty()
    Card(Modifier.fillMaxWidth().clickable(onClick = onOpen)) {
        Row(Modifier.padding(start = 12.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // At most the first ten characters of visitDateOf's text are kept. listOfNotNull
                // drops a null member, so no dangling " · " separator appears.
                Text(listOfNotNull(HealthHomeViewModel.visitDateOf(e).take(10), member).joinToString(" · "),
                    style = MaterialTheme.typography.labelMedium)
                // The headline falls back in order: the title, then the source when the title is
                // blank, then the fixed label.
                Text(e.title.ifBlank { source.ifBlank { "就诊记录" } }, fontWeight = FontWeight.Medium)
                // The source line appears only when the source is non-blank and differs from the
                // title.
                if (source.isNotBlank() && source != e.title) Text(source, style = MaterialTheme.typography.bodySmall)
                e.content?.takeIf { it.isNotBlank() }?.let {
                    Text(it, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
                }
                // The attachment count appears only when at least one attachment exists.
                if (e.attachments.isNotEmpty()) LabelCountText("附件", e.attachments.size)
            }
            // This button has its own handler, separate from the card's onOpen.
            IconButton(onClick = onDelete) { Icon(Icons.Filled.Delete, "删除就诊") }
        }
    }
}
