/*
 * Builds the all-members export button label from the current member list, adding the member count
 * and a one-page-per-member note when the list is not empty.
 */
package com.bradelor.app.ui.modules

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

// 成员导出按钮文案
internal class MembersButtonLabel(
    private val members: State<List<String>>
) {
    @Composable
    fun RowScope.Label() {
        Text(
            if (membersOf(members).isEmpty()) "全部成员"
            else "全部成员（${membersOf(members).size} 人，每人一页）"
        )
    }
}
