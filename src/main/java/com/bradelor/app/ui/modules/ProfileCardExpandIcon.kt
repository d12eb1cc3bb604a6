/*
 * Draws the expand/collapse chevron from a caller-owned MutableState<Boolean>, the same kind of
 * flag ProfileCardToggleExpand flips, so reading it here recomposes the icon on each change.
 */
package com.bradelor.app.ui.modules

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class ProfileCardExpandIcon(private val expanded: MutableState<Boolean>) {
    @Composable
    operator fun invoke() {
        // Shows ExpandLess while expanded and ExpandMore while collapsed.
        Icon(
            imageVector = if (expanded.value) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
            contentDescription = "展开"
        )
    }
}
