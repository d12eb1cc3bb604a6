/*
 * Adds two icon buttons to the receiving row, search then settings, in declaration order. Each tap
 * only forwards to its callback. The `contentDescription` strings are what accessibility services
 * announce for each icon.
 */
package com.bradelor.app.ui.main

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.HomeScreenTopBarActions(
    onSearchClick: () -> Unit,
    onSettingsClick: () -> Unit,
) {
    IconButton(onClick = onSearchClick) {
        Icon(Icons.Default.Search, contentDescription = "搜索")
    }
    IconButton(onClick = onSettingsClick) {
        Icon(Icons.Default.Settings, contentDescription = "系统设置")
    }
}
