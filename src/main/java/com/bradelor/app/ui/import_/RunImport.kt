/*
 * Imports picked files into one folder and provides the dialog that chooses where the files come
 * from. runImport does its database and file work on the IO dispatcher. It reads each URI's name
 * and bytes through FileHelper and creates one entry per file through the repository. It then
 * reports the counts and the first error once back in the caller's context. SourceChoiceSheet gets
 * its two source actions from the launcher, and sourceChoiceSheetPick shows the close-then-pick
 * order.
 */
package com.bradelor.app.ui.import_

import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.bradelor.app.data.AppModules
import com.bradelor.app.data.repository.HomeRepository
import com.bradelor.app.util.FileHelper
import com.bradelor.app.util.Resource
import com.bradelor.app.util.extensionOf
import com.bradelor.app.util.stripExtension
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 把选中的文件逐个导入目录 [folderId]（条目类型随目录）。目录里已有同名文件的跳过；
 * 结束后在主线程回调 onResult(导入数, 跳过的重复数, 首个错误)。
 */
internal suspend fun runImport(
    repo: HomeRepository,
    folderId: String,
    onResult: (inserted: Int, skippedDup: Int, error: String?) -> Unit,
    uris: List<Uri>,
) {
    // The counters sit outside withContext, so onResult can read them after the IO block returns.
    var inserted = 0; var dup = 0; var error: String? = null
    withContext(Dispatchers.IO) {
        val dao = AppModules.db.entryDao()
        // Entries take the folder's type, and a folder that cannot be found falls back to "doc".
        val type = dao.getFolder(folderId)?.type ?: "doc"
        val helper = FileHelper(AppModules.appContext)
        // The set is seeded with names already in the folder, so a file is caught as a duplicate
        // both against existing entries and against earlier files in the same batch; entries with
        // a null originalName add nothing to it.
        val names = dao.entriesInFolderNow(folderId).mapNotNull { it.originalName }.toMutableSet()
        for (uri in uris) {
            // A failing or blank name lookup becomes "file". Several unnamed picks in one batch
            // therefore collide: with three of them, the first is imported and the other two are
            // counted as duplicates.
            val name = runCatching { helper.fileName(uri) }.getOrNull()?.ifBlank { null } ?: "file"
            // add returns false when the name is already present. The name is reserved before the
            // bytes are read, so a file whose read then fails still marks its name as taken for
            // the rest of the batch.
            if (!names.add(name)) { dup++; continue }
            val bytes = runCatching { helper.readBytes(uri) }.getOrNull()
            // Only the first error message is kept, and later failures leave it unchanged.
            if (bytes == null) { error = error ?: "读取失败：$name"; continue }
            // The file name supplies both the extension and the title without extension. Loading
            // or any other Resource result counts neither as inserted nor as an error.
            when (val r = repo.createFileEntry(bytes, type, extensionOf(name), emptyMap(), emptyList(),
                name.stripExtension(), null, name, folderId)) {
                is Resource.Success -> inserted++
                is Resource.Error -> error = error ?: r.message
                else -> {}
            }
        }
    }
    // This runs after leaving the IO context, so the callback runs in whatever context called
    // runImport.
    onResult(inserted, dup, error)
}

/** 来源选择后先关掉选择框，再打开对应的选择器。 */
internal fun sourceChoiceSheetPick(onDismiss: () -> Unit, onPick: () -> Unit) {
    // The sheet is dismissed before the picker opens, so the two dialogs are never shown together.
    onDismiss()
    onPick()
}

/** 导入来源选择：相册或手机文件。 */
@Composable
fun SourceChoiceSheet(launcher: ImportLauncher, onDismiss: () -> Unit) {
    // confirmButton is empty, so the only ways out are a source button, Cancel, or an outside tap.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("从哪里导入") },
        text = {
            Column(Modifier.fillMaxWidth()) {
                TextButton(onClick = PickAlbumAction(launcher.importAlbum, onDismiss)) { Text("相册") }
                TextButton(onClick = PickDocsAction(launcher.importFiles, onDismiss)) { Text("手机文件") }
            }
        },
    )
}
