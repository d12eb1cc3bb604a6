/*
 * Draws the header row of the health archive section in a lazy list: a title and an export button.
 * Clicking the button only sets showExportPicker to true and starts no export itself. While
 * exporting is true the button is disabled, and its label is built from that same state.
 */
package com.bradelor.app.ui.modules

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class HealthArchiveHeaderItem(
    private val showExportPicker: MutableState<Boolean>,
    private val exporting: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(
            modifier = Modifier.padding(top = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the title all the width the button leaves, which pushes the button
            // to the end of the row.
            Text(
                text = "常驻健康档案",
                modifier = Modifier.weight(weight = 1f),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium
            )
            // remember keeps one click lambda across recompositions. The lambda writes through the
            // state object, so later reads of showExportPicker see the change.
            TextButton(
                onClick = remember { { showExportPicker.value = true } },
                enabled = !exporting.value,
                content = exportButtonLabel(exporting = exporting)
            )
        }
    }
}
