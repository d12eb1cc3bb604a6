/*
 * Draws an empty-state card for a lazy grid item, with a heading, a hint and a button, all worded
 * from the given module's folderNoun and label. Pressing the button runs a CreateFolderClick,
 * which writes to the two MutableStates passed in: it resets the folder name and then sets the
 * show-create flag. The caller owns both states, so this composable only changes them and never
 * reads them. Because the receiver is LazyGridItemScope, it can only be called from inside a lazy
 * grid item.
 */
package com.bradelor.app.ui.modules

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.bradelor.app.ui.ModuleDef

@Composable
fun LazyGridItemScope.CreateFolderItem(
    module: ModuleDef,
    showCreate: MutableState<Boolean>,
    folderName: MutableState<String>,
) {
    // The card is filled with surfaceVariant at half opacity, so it shows as a tint rather than a
    // solid block.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The heading and the hint are built from module.folderNoun and module.label, so each
            // module gets its own wording from this one layout.
            Text(
                "还没有${module.folderNoun}",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                "先新建一个${module.folderNoun}，添加的${module.label}才有地方放、也好找。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(12.dp))
            // remember has no keys, so the first handler instance is kept across recompositions
            // and keeps writing to the state objects passed on first composition.
            Button(
                onClick = remember { CreateFolderClick(showCreate, folderName) },
            ) {
                Icon(Icons.Filled.CreateNewFolder, null)
                Spacer(Modifier.width(6.dp))
                Text("新建${module.folderNoun}")
            }
        }
    }
}

/** 空状态卡片的"新建"：清空名称后打开新建对话框。 */
internal class CreateFolderClick(
    private val showCreate: MutableState<Boolean>,
    private val folderName: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Both writes happen in the same handler, so the name is already empty by the time
        // showCreate becomes true.
        folderName.value = ""
        showCreate.value = true
    }
}
