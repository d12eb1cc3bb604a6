/*
 * Shows the folder-group heading for a lazy list item as a single Text line, styled as labelLarge
 * in the theme's outline color.
 */
package com.bradelor.app.ui.modules

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.bradelor.app.ui.ModuleDef

// EntryList 列表中的文件夹分组标题。
internal class EntryListFolderNounLabel(private val module: ModuleDef) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The label is the module's folderNoun followed by a fixed character. The LazyItemScope
        // parameter is not used.
        Text(
            "${module.folderNoun}夹",
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.outline,
        )
    }
}
