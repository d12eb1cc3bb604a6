package com.bradelor.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Memory
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

@Composable
private fun StorageRationaleDialog(onGrant: () -> Unit, onLater: () -> Unit) {
    // Dismissing by back press or an outside tap runs onLater, the same as "Not now", so every way
    // out of the dialog is handled.
    AlertDialog(
        onDismissRequest = onLater,
        confirmButton = {
            Button(onClick = onGrant) { Text("Continue") }
        },
        dismissButton = {
            TextButton(onClick = onLater) { Text("Not now") }
        },
        title = { Text("Allow Home Hub to access your storage") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    "Home Hub organizes your home lab files and shows " +
                        "useful system info like storage usage. To do this, " +
                        "it needs to read files on your device.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The named arguments icon, title and desc select the private Row overload below,
                // not the layout Row.
                Row(
                    icon = Icons.Outlined.Folder,
                    title = "File access",
                    desc = "Home Hub reads files you choose to manage " +
                        "and shows where space is used.",
                )
                Row(
                    icon = Icons.Outlined.Memory,
                    title = "System info",
                    desc = "Home Hub reads storage and system stats " +
                        "to display on your dashboard.",
                )
            }
        },
    )
}

@Composable
private fun Row(
    icon: ImageVector,
    title: String,
    desc: String,
) {
    // These named arguments and the trailing lambda match the foundation Row, so this call does
    // not recurse into the enclosing function.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The title beside the icon carries the meaning, so the icon has no content description.
        // With size before padding, the box stays 20dp and the glyph sits 2dp lower.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier
                .size(20.dp)
                .padding(top = 2.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.size(10.dp))
        Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            Text(
                desc,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
