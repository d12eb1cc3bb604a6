/*
 * Provides a full-screen file picker over device storage and a launcher for the system photo
 * picker, plus helpers that choose row icons, colours and size text. FileBrowser keeps the current
 * directory, the selected files and the search query in remembered state. The entry list is
 * recomputed from these and from the permission flag, then passed with that state to the list,
 * parent-row and bottom-bar content builders. The permission is re-read on every resume, so
 * returning from system settings re-keys the listing. MediaPicker draws nothing itself: it
 * launches the system picker once and reports what comes back.
 */
package com.bradelor.app.ui.picker

import android.net.Uri
import android.os.Environment
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.LifecycleResumeEffect
import coil.compose.AsyncImage
import com.bradelor.app.util.hasAllFilesAccessPermission
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * These are lowercase extensions without a dot, matched against ext(). Any file whose extension is
 * in this set gets the image icon.
 */
internal val IMAGE_EXTS = setOf("jpg", "jpeg", "png", "gif", "webp", "heic", "bmp")
internal val DATE_FMT = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

/** 小写扩展名，不带点。 */
internal fun ext(f: File): String = f.extension.lowercase()

/**
 * The thresholds are binary, so 1536 gives "1.5 KB" and 5242880 gives "5.0 MB". format uses the
 * default locale, so the decimal separator can vary.
 */
internal fun humanSize(n: Long): String = when {
    n < 1024 -> "$n B"
    n < 1024 * 1024 -> "%.1f KB".format(n / 1024.0)
    else -> "%.1f MB".format(n / 1024.0 / 1024.0)
}

/** 行图标与颜色：目录、图片、视频、PDF、文本类、其他。 */
internal fun iconFor(f: File): Pair<ImageVector, Color> = when {
    // Directories are checked first, so a folder named "x.jpg" still gets the folder icon.
    f.isDirectory -> Icons.Filled.Folder to Color(0xFFF59E0B)
    ext(f) in IMAGE_EXTS -> Icons.Filled.Image to Color(0xFF10B981)
    ext(f) in setOf("mp4", "mov", "mkv", "3gp") -> Icons.Filled.Movie to Color(0xFF8B5CF6)
    ext(f) == "pdf" -> Icons.Filled.PictureAsPdf to Color(0xFFEF4444)
    ext(f) in setOf("txt", "md", "csv", "doc", "docx", "xls", "xlsx", "ppt", "pptx") -> Icons.Filled.Description to Color(0xFF3B82F6)
    else -> Icons.Filled.InsertDriveFile to Color(0xFF94A3B8)
}

/** 文件列表的一行；图片带缩略图，文件带勾选框。 */
@Composable
internal fun FileRow(
    name: String, subtitle: String, icon: ImageVector, iconColor: Color,
    isDirectory: Boolean, selected: Boolean, onClick: () -> Unit, imageFile: File? = null,
) {
    // A thumbnail replaces the icon whenever imageFile is given. The checkbox appears on every
    // file, and on a directory only while it is selected. Ticking the box calls the same onClick
    // as tapping the row.
    ListItem(
        headlineContent = { Text(name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        supportingContent = { Text(subtitle, style = MaterialTheme.typography.bodySmall, maxLines = 1) },
        leadingContent = {
            if (imageFile != null) AsyncImage(model = imageFile, contentDescription = null,
                modifier = Modifier.size(40.dp).clip(RoundedCornerShape(6.dp)), contentScale = ContentScale.Crop)
            else Icon(icon, null, tint = iconColor)
        },
        trailingContent = { if (!isDirectory || selected) Checkbox(checked = selected, onCheckedChange = { onClick() }) },
        modifier = Modifier.clickable(onClick = onClick),
    )
}

/** 「..」返回上一级的行。 */
@Composable
internal fun LazyItemScope.ParentDirRow(root: File, selected: SnapshotStateList<File>, currentDir: MutableState<File>) {
    // The ParentRowItem is built once per root and then invoked with this LazyItemScope. Passing a
    // different selected or currentDir instance does not rebuild it.
    remember(root) { ParentRowItem(root, selected, currentDir) }(this)
}

/**
 * 手机文件浏览器：逐级进入目录、按文件名搜索、多选文件，确认后以 file:// URI 交给 [onPicked]。
 * 没有「所有文件访问」权限时顶部提示去系统设置开启。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FileBrowser(
    onPicked: (List<Uri>) -> Unit,
    onDismiss: () -> Unit,
    root: File = Environment.getExternalStorageDirectory(),
) {
    val ctx = LocalContext.current
    // The directory is kept as a MutableState object rather than a delegated var, so the content
    // builders can navigate by setting its value.
    val currentDir = remember { mutableStateOf(root) }
    val selected = remember { mutableStateListOf<File>() }
    var query by remember { mutableStateOf("") }
    // This is only the first check; the resume effect below refreshes it.
    var canReadAll by remember { mutableStateOf(hasAllFilesAccessPermission()) }
    val settingsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult(), SettingsResultHandler)
    // 从系统设置回来时重新检查权限
    LifecycleResumeEffect(Unit) { canReadAll = hasAllFilesAccessPermission(); onPauseOrDispose {} }
    // Search mode is decided solely by a non-blank query and overrides directory browsing.
    val searching = query.isNotBlank()
    val entries = remember(currentDir.value, query, canReadAll) {
        // Search walks the whole tree from root, not from the current directory, and skips root
        // itself. It matches the trimmed query as a case-insensitive substring. walkTopDown is
        // lazy, so the walk stops once 200 matches are found.
        if (searching) root.walkTopDown().filter { it != root && it.name.contains(query.trim(), ignoreCase = true) }.take(200).toList()
        else currentDir.value.listFiles()?.sortedWith(compareBy<File>({ !it.isDirectory }, { it.name.lowercase() })) ?: emptyList()
    }
    // usePlatformDefaultWidth = false lets the dialog span the full screen width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(if (currentDir.value == root) "选择文件" else currentDir.value.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    navigationIcon = { IconButton(onClick = onDismiss) { Icon(Icons.Filled.Close, "关闭") } },
                )
            },
            bottomBar = { remember(selected, onPicked) { SelectionRowContent(selected, onPicked) }() },
        ) { pad ->
            Column(Modifier.padding(pad).fillMaxSize()) {
                // This banner appears only while all-files access is missing.
                if (!canReadAll) Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("需要「所有文件访问」权限才能看到全部文件", Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                    // The remember call has no keys, so the action keeps the launcher and context
                    // from the first composition.
                    TextButton(onClick = remember { OpenSettingsAction(settingsLauncher, ctx) }) { Text("去开启") }
                }
                OutlinedTextField(query, { query = it }, singleLine = true, placeholder = { Text("搜索文件名") },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp))
                // weight(1f) gives the list the height left below the banner and the search field.
                LazyColumn(Modifier.weight(1f), content = FileListContent(root, searching, entries, currentDir, selected))
            }
        }
    }
}

/** 相册多选：进入即打开系统照片选择器；选了照片交给 [onPicked]，什么也没选则 [onDismiss]。 */
@Composable
fun MediaPicker(onPicked: (List<Uri>) -> Unit, onDismiss: () -> Unit) {
    // An empty result, which includes cancelling the picker, calls onDismiss instead of onPicked.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { uris ->
        if (uris.isEmpty()) onDismiss() else onPicked(uris)
    }
    // Keyed on Unit, this runs once when MediaPicker enters composition and does not run again on
    // recomposition.
    LaunchedEffect(Unit) {
        launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
    }
}
