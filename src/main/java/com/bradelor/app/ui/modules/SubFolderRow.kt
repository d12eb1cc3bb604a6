/*
 * Renders the given sub-folders as fixed-width cards in a wrapping grid, looking up each card's
 * cover, update time and doc type by folder id in the shared stats map. The two selection states
 * are shared by every card: each card reads them to show whether selection is on and whether it is
 * selected, and passes them into its click and long-press handlers.
 */
package com.bradelor.app.ui.modules

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.bradelor.app.data.model.Folder
import com.bradelor.app.data.repository.FolderStat
import com.bradelor.app.ui.components.ModuleFolderCard

/** The sub-folders of a folder as folder cards in a flow grid, each showing
 *  its stats from [subStats] and taking part in the sub-folder selection. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun LazyItemScope.SubFolderRow(
    subs: List<Folder>, cardW: Dp, type: String,
    onOpenFolder: (String, String) -> Unit,
    subStats: State<Map<String, FolderStat>>,
    subSelecting: MutableState<Boolean>,
    subSelectedIds: MutableState<Set<String>>,
) {
    // Cards wrap onto a new line when the row is full, so cardW decides how many fit on a line;
    // the gaps are 12dp between cards and 14dp between lines.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // A folder with no entry in subStats gets a null cover, update time and doc type.
        subs.forEach { f ->
            ModuleFolderCard(name = f.name, count = f.count, type = type,
                cover = coverModelOf(subStats.value[f.id]?.cover),
                updated = subStats.value[f.id]?.updated,
                docType = subStats.value[f.id]?.docType,
                modifier = Modifier.width(cardW),
                onOpen = remember(f, onOpenFolder) {
                    // The click handler is remembered per folder and open callback, so
                    // recomposition reuses it until either one changes; the toggle and long-press
                    // handlers are keyed on the folder alone.
                    FolderItemClick(f, onOpenFolder, subSelecting, subSelectedIds)
                },
                selecting = subSelecting.value,
                selected = f.id in subSelectedIds.value,
                onToggle = remember(f) { FolderItemSelectToggle(f, subSelectedIds) },
                onLongClick = remember(f) { FolderItemLongPress(f, subSelecting, subSelectedIds) })
        }
    }
}
