/*
 * Provides a composable label, callable only inside a RowScope, that shows the given member name
 * as text.
 */
package com.bradelor.app.ui.modules

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// 成员按钮文案
internal class MemberNameLabel(private val member: String) {
    @Composable
    fun RowScope.Label() {
        Text(member)
    }
}
