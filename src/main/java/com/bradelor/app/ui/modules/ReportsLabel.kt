/*
 * Shows count after a fixed prefix and a space in the theme's labelSmall style; count 3 ends the
 * text with " 3".
 */
package com.bradelor.app.ui.modules

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ReportsLabel(count: Int) {
    Text("报告 $count", Modifier.padding(horizontal = 8.dp, vertical = 4.dp), style = MaterialTheme.typography.labelSmall)
}
