/*
 * Shows label and count separated by a space, e.g. "Total" and 3 give "Total 3".
 */
package com.bradelor.app.ui.modules

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable internal fun LabelCountText(label: String, n: Int) { Text("$label $n") }
