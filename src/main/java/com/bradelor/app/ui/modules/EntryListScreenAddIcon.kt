/*
 * Draws the plus icon for the entry list's add button. Its content description is built from the
 * module's label so screen readers name what is added.
 */
package com.bradelor.app.ui.modules

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.bradelor.app.ui.ModuleDef

// EntryListScreen 添加按钮图标。
internal class EntryListScreenAddIcon(private val module: ModuleDef) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Icon(Icons.Filled.Add, contentDescription = "添加${module.label}")
    }
}
