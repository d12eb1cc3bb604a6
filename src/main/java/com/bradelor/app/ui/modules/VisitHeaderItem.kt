/*
 * Draws the header row of the visit list: a title with the number of visits shown and a button to
 * record a new visit. The count comes from the shownVisits list passed in at construction, so it
 * changes only when an item is built with a new list. The button wraps onCreateVisit in a
 * CreateVisitAction.
 */
package com.bradelor.app.ui.modules

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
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
import com.bradelor.app.data.model.Entry

internal class VisitHeaderItem(
    private val shownVisits: List<Entry>,
    private val onCreateVisit: (String) -> Unit,
    private val selectedMember: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The count is the list size, so three entries in shownVisits give a title ending in
            // 3.
            Text(
                text = "就诊记录 ${shownVisits.size}",
                modifier = Modifier.weight(weight = 1f),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium
            )
            TextButton(
                onClick = remember(onCreateVisit) {
                    CreateVisitAction(
                        onCreateVisit = onCreateVisit,
                        selectedMember = selectedMember
                    )
                },
            ) {
                // The icon has no content description; the text beside it labels the button.
                Icon(Icons.Filled.Add, contentDescription = null)
                Text("记一次就诊")
            }
        }
    }
}
