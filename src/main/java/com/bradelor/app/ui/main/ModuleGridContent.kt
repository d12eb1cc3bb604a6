/*
 * Renders a two-column grid with one tile per entry in MODULES, followed by a fixed reminders
 * tile, and routes taps to callbacks supplied by the caller. The class holds only the theme flag
 * and the two callbacks. Content is an extension on ColumnScope, so it has to be called from
 * inside a Column.
 */
package com.bradelor.app.ui.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bradelor.app.ui.MODULES
import com.bradelor.app.ui.ModuleDef

@Suppress("ktlint:standard:function-naming")
internal class ModuleGridContent(
    private val dark: Boolean,
    private val onModuleClick: (String) -> Unit,
    private val onOpenReminders: () -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        // The fixed 456dp height gives the lazy grid bounded constraints inside the Column. Tiles
        // beyond that height scroll within the grid.
        LazyVerticalGrid(
            columns = GridCells.Fixed(2),
            modifier =
                Modifier
                    .padding(14.dp)
                    .height(456.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Each module tile passes def.type.value both as accentKey and as the click argument,
            // so the two are always the same string.
            items(MODULES) { def: ModuleDef ->
                ModuleTileCard(
                    label = def.label,
                    icon = def.icon,
                    accentKey = def.type.value,
                    dark = dark,
                    onClick = { onModuleClick(def.type.value) },
                )
            }
            // The explicit key keeps this tile's identity fixed even though the module items are
            // keyed by position. It comes after every module tile, so with an odd module count it
            // takes the free second column of the last row.
            item(key = "tile-reminders") {
                // Tapping this tile calls onOpenReminders instead of onModuleClick, so
                // onModuleClick never receives "reminder".
                ModuleTileCard(
                    label = "提醒",
                    icon = Icons.Filled.Notifications,
                    accentKey = "reminder",
                    dark = dark,
                    onClick = onOpenReminders,
                )
            }
        }
    }
}
