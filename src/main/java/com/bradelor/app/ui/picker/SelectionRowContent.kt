/*
 * Draws the picker's bottom bar: a status text and a confirm button that hands the chosen files
 * back as URIs. Both read selected, a snapshot list, so the text and the button's enabled state
 * follow changes to it.
 */
package com.bradelor.app.ui.picker

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.io.File

internal class SelectionRowContent(
    private val selected: SnapshotStateList<File>,
    private val onConfirm: (List<Uri>) -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With nothing chosen, this shows a hint that tapping files allows multi-select.
            // Otherwise it shows the count, so three chosen files give the "selected 3" text.
            Text(
                if (selected.isEmpty()) "点击文件可多选"
                else "已选 ${selected.size} 个",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
            // The button is disabled while selected is empty, so onConfirm never gets an empty
            // list from it. Each file becomes a file-scheme URI through Uri.fromFile, kept in
            // selection order.
            Button(
                onClick = { onConfirm(selected.map { Uri.fromFile(it) }) },
                enabled = selected.isNotEmpty()
            ) { Text("确认") }
        }
    }
}
