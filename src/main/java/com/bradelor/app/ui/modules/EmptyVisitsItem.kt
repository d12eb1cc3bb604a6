/*
 * Adds one full-width list item to a LazyListScope: a rounded, tinted card with a title, a short
 * hint and a button that calls onCreateVisit. The member id passed to onCreateVisit is read from
 * selectedMember when the button is pressed, not when the item is composed.
 */
package com.bradelor.app.ui.modules

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Placeholder card shown when the selected member has no visit records yet,
 * with a button that starts a new visit for that member.
 */
internal fun LazyListScope.emptyVisitsItem(
    onCreateVisit: (memberId: String) -> Unit,
    selectedMember: MutableState<String>
) {
    // The item has no key or content type, so the list treats it as one untyped entry.
    item {
        // The background is surfaceVariant at half opacity.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
        ) {
            Column(modifier = Modifier.padding(20.dp)) {
                Text("还没有就诊记录", fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                Text(
                    "记一次就诊：就诊日期、医院、诊断结论，再把处方和检查报告拍进来，以后复查随手就能翻到。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.height(12.dp))
                // Keyed only on onCreateVisit; the member is read at click time, so selection
                // changes need no new lambda.
                FilledTonalButton(onClick = remember<() -> Unit>(onCreateVisit) { { onCreateVisit(selectedMember.value) } }) {
                    // The icon has a null contentDescription, so accessibility services announce
                    // only the button's text.
                    Icon(Icons.Outlined.Add, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text("记一次就诊")
                }
            }
        }
    }
}
