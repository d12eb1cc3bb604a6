/*
 * Shows one module's top-level folders as a two-column grid and routes every create, rename,
 * share, export and delete action to a FoldersViewModel created per module type. Folder data and
 * stats flow in from the view model's state flows, and each reload is triggered by a screen resume
 * or a positive change of AppModules.dataVersion. Local remembered flags decide which dialog is
 * open. Long-pressing a tile enters selection mode, which swaps in a selection top bar and a
 * bulk-action bottom bar. Adding an entry either goes straight to onCreateEntry or first opens a
 * folder gate that picks or creates the target folder and then calls onCreateIn. FolderScreen
 * connects these callbacks to navigation and wraps the vault type in VaultGate.
 */
package com.bradelor.app.ui.modules

import android.net.Uri
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.bradelor.app.data.AppModules
import com.bradelor.app.data.model.FamilyMember
import com.bradelor.app.data.model.Folder
import com.bradelor.app.data.remote.ApiClient
import com.bradelor.app.data.repository.FolderList
import com.bradelor.app.ui.Routes
import com.bradelor.app.ui.moduleOf
import com.bradelor.app.ui.components.ErrorState
import com.bradelor.app.ui.components.LoadingState
import com.bradelor.app.ui.components.RecipientList
import com.bradelor.app.ui.main.TopBar
import com.bradelor.app.util.Resource
import com.bradelor.app.util.fileUrl
import java.io.File

/**
 * Grid of a module's top-level folders, with multi-select bulk actions and
 * create / rename / delete dialogs.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun FoldersScreen(
    type: String,
    family: List<FamilyMember> = emptyList(),
    connected: Boolean = false,
    onOpenFolder: (Folder) -> Unit,
    onCreateEntry: () -> Unit = {},
    onCreateIn: ((folderId: String) -> Unit)? = null,
    onBack: () -> Unit,
) {
    // Keying the ViewModel by type gives each module type its own instance in the store, so
    // switching between types never reuses another type's folders; the factory ignores modelClass
    // and always builds FoldersViewModel(type), which is why the cast is unchecked.
    val vm: FoldersViewModel = viewModel(key = type, factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            FoldersViewModel(type) as T
    })
    // Reload every time the screen resumes, not just on first creation.
    LifecycleResumeEffect(type) {
        // LifecycleResumeEffect requires its block to end with onPauseOrDispose; nothing needs
        // undoing on pause, so that block is empty.
        vm.load(); onPauseOrDispose {}
    }
    // Reload whenever the shared data version moves on.
    val dataVersion by AppModules.dataVersion.collectAsState()
    // Only positive versions trigger a load here, so a zero version does not add a second load on
    // top of the one the resume effect already starts.
    LaunchedEffect(dataVersion) { if (dataVersion > 0) vm.load() }
    val folders by vm.folders.collectAsState()
    val stats by vm.stats.collectAsState()
    val message by vm.message.collectAsState()
    val downloadProgress by vm.downloadProgress.collectAsState()
    // def supplies the label, folderNoun and emptyHint texts used across the bars, dialogs and
    // empty state.
    val def = moduleOf(type)

    var showCreate by remember { mutableStateOf(false) }
    var renameTarget by remember { mutableStateOf<Folder?>(null) }
    var deleteTarget by remember { mutableStateOf<Folder?>(null) }
    // The create dialog and the rename dialog share this field: opening create clears it and
    // opening rename fills it with the folder's current name, so only one of those dialogs should
    // be open at a time.
    var folderName by remember { mutableStateOf("") }
    // Import result shown in a snackbar until dismissed.
    var importMsg by remember { mutableStateOf<String?>(null) }

    // Multi-select for bulk ops.
    var selecting by remember { mutableStateOf(false) }
    // Every change assigns a new immutable set rather than mutating one, so the state holder sees
    // a new value and recomposes the bars and tiles.
    var selectedIds by remember { mutableStateOf(setOf<String>()) }
    var showBatchDelete by remember { mutableStateOf(false) }
    var showShareDialog by remember { mutableStateOf(false) }

    // ready is null while the folders are loading or have failed, so shown falls back to an empty
    // list in those states.
    val ready = (folders as? Resource.Success<FolderList>)?.data
    // Top-level folders drawn in the grid.
    val shown = ready?.folders?.filter { it.parentId == null } ?: emptyList()
    // Select-all compares only sizes against this count: with 3 tiles shown, 3 selected ids clears
    // the selection, and 2 selects all 3.
    val selectableCount = shown.size

    // With onCreateIn, adding first asks which folder the new entry goes into;
    // otherwise it opens the create screen directly.
    var showFolderGate by remember { mutableStateOf(false) }
    var gateName by remember { mutableStateOf("") }
    // When onCreateIn is set, the gate dialog opens and the entry is created later through
    // continueAddInto; otherwise onCreateEntry runs at once.
    fun startAdd() {
        if (onCreateIn != null) showFolderGate = true else onCreateEntry()
    }
    // This does nothing when onCreateIn is null, so the gate has no effect unless that callback
    // was supplied.
    fun continueAddInto(id: String) {
        if (onCreateIn != null) onCreateIn(id)
    }
    /** Create a folder from the folder gate's name field, then continue the
     *  add inside it; reopens the gate if creation failed. */
    fun createAndContinueAdd() {
        // A name that is blank after trimming returns early and keeps the gate open with its text
        // as it was.
        val n = gateName.trim()
        if (n.isBlank()) return
        // The gate closes and its text clears before the asynchronous create starts. If the
        // callback then receives null, the gate reopens with an empty name field.
        showFolderGate = false; gateName = ""
        // The callback gets the created Folder or null. On success the add continues inside the
        // new folder's id.
        vm.createFolder(n) { folder ->
            if (folder != null) continueAddInto(folder.id)
            else showFolderGate = true // creation failed — let them retry
        }
    }

    /**
     * Cover model for a folder tile: a `content://` URI, a local absolute file
     * path, or a server-relative path resolved against the API base URL.
     */
    fun coverModel(cover: String?): Any? = when {
        // The order of the checks matters: a content URI is parsed first, then any string starting
        // with "/" is treated as a local file, and anything else, for example "covers/a.jpg", goes
        // to fileUrl with ApiClient.baseUrl.
        cover == null -> null
        cover.startsWith("content://") -> Uri.parse(cover)
        cover.startsWith("/") -> File(cover)
        else -> fileUrl(ApiClient.baseUrl, cover)
    }

    Scaffold(
        topBar = {
            if (selecting) {
                // Selection mode replaces the normal bar with a count of the selected ids and a
                // close button that leaves selection mode and clears the set.
                TopAppBar(
                    title = {
                        Text("已选 ${selectedIds.size}")
                    },
                    navigationIcon = {
                        IconButton(onClick = { selecting = false; selectedIds = emptySet() }) {
                            Icon(Icons.Default.Close, "退出多选",
                                tint = androidx.compose.material3.LocalContentColor.current)
                        }
                    },
                    actions = {
                        IconButton(onClick = {
                            if (selectedIds.size == selectableCount) {
                                selectedIds = emptySet()
                            } else {
                                val all = mutableSetOf<String>()
                                shown.forEach { all += it.id }
                                selectedIds = all
                            }
                        }) {
                            Icon(Icons.Default.SelectAll, null,
                                tint = androidx.compose.material3.LocalContentColor.current)
                        }
                    },
                )
            } else if (type == "vault") {
                // Vault gets its own bar.
                TopAppBar(
                    title = { Text(def.label) },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            // The vault type gets a bar of its own that adds VaultSecurityActions;
                            // long press is also disabled for vault tiles, so the vault never
                            // reaches the selection bar.
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = MaterialTheme.colorScheme.onSurface)
                        }
                    },
                    actions = { VaultSecurityActions() },
                )
            } else {
                // All other types use the shared TopBar with the module label and the back
                // callback.
                TopBar(def.label, onBack)
            }
        },
        bottomBar = {
            if (selecting) {
                Surface(modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surfaceVariant) {
                    // On one line — squeeze the buttons rather than wrapping.
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.SpaceAround,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Rename appears only when exactly one id is selected and that id still
                        // matches a shown folder, for example after a reload has removed it.
                        if (selectedIds.size == 1) {
                            val renameFolder = shown.firstOrNull { it.id == selectedIds.first() }
                            if (renameFolder != null) {
                                // This opens the rename dialog with the name pre-filled. Selection
                                // mode stays on afterwards.
                                TextButton(onClick = { renameTarget = renameFolder; folderName = renameFolder.name }) { Text("重命名", maxLines = 1) }
                            }
                        }
                        // Sharing needs the connected flag and at least one selected folder. The
                        // dialog itself resets the selection on confirm.
                        TextButton(
                            onClick = { showShareDialog = true },
                            enabled = connected && selectedIds.isNotEmpty(),
                        ) { Text("分享", maxLines = 1) }
                        // Export passes the selected Folder objects that are still shown to the
                        // view model and leaves selection mode at once. Progress then appears
                        // through downloadProgress.
                        TextButton(
                            onClick = { vm.downloadFolders(shown.filter { it.id in selectedIds }); selecting = false; selectedIds = emptySet() },
                            enabled = selectedIds.isNotEmpty(),
                        ) { Text("导出", maxLines = 1) }
                        // Delete only opens the batch confirmation. Nothing is removed until that
                        // dialog is confirmed.
                        TextButton(onClick = { showBatchDelete = true }, enabled = selectedIds.isNotEmpty()) {
                            Text("删除", color = MaterialTheme.colorScheme.error, maxLines = 1)
                        }
                    }
                }
            }
        },
        floatingActionButton = {
            if (!selecting) FloatingActionButton(
                onClick = { startAdd() },
            ) {
                // The add button is hidden in selection mode, so startAdd cannot run while folders
                // are selected.
                Icon(Icons.Default.Add, def.label)
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            // Loading and error states replace the whole grid. Only Success renders tiles, and the
            // bars and dialogs work from shown in every state.
            when (val r = folders) {
                is Resource.Loading -> LoadingState()
                is Resource.Error -> ErrorState(r.message)
                is Resource.Success -> {
                    // Exactly two columns, so a full-width row needs a span of 2.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(2),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // With no top-level folders, a single item spanning both columns shows the
                        // empty hint instead of tiles.
                        if (shown.isEmpty()) {
                            item(span = { GridItemSpan(2) }) {
                                Column(
                                    Modifier.fillMaxWidth().padding(vertical = 80.dp),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    // The hint and its button are hidden while the create dialog
                                    // is open.
                                    if (!showCreate) {
                                        Text(def.emptyHint,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            style = MaterialTheme.typography.bodyLarge)
                                        // The vault empty state shows only the hint, with no
                                        // inline create button; adding goes through the floating
                                        // button and the gate.
                                        if (type != "vault") {
                                            Spacer(Modifier.size(12.dp))
                                            Surface(
                                                shape = CircleShape,
                                                color = MaterialTheme.colorScheme.primary,
                                            ) {
                                                Text("新建${def.folderNoun}",
                                                    color = MaterialTheme.colorScheme.onPrimary,
                                                    style = MaterialTheme.typography.labelLarge,
                                                    modifier = Modifier.clickable {
                                                        // Clearing the name first means leftover text from a
                                                        // rename does not appear in the create dialog.
                                                        folderName = ""
                                                        showCreate = true
                                                    }.padding(horizontal = 28.dp, vertical = 12.dp))
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Keying items by folder id keeps each tile's state attached to its folder
                        // when a reload reorders or removes folders.
                        items(shown, key = { it.id }) { f ->
                            val coverUrl = stats[f.id]?.cover?.let { if (it.startsWith("content://")) it else fileUrl(ApiClient.baseUrl, it) }
                            val sel = f.id in selectedIds
                            Surface(tonalElevation = 1.dp, modifier = Modifier.aspectRatio(1f),
                                color = MaterialTheme.colorScheme.surface,
                                shape = MaterialTheme.shapes.medium) {
                                // Long press enters selection mode with this folder selected, or
                                // toggles it if selection mode is already on. A plain tap always
                                // opens the folder, even in selection mode.
                                Box(modifier = Modifier.combinedClickable(
                                    onLongClick = {
                                        if (type == "vault") return@combinedClickable
                                        if (!selecting) { selecting = true; selectedIds = setOf(f.id) }
                                        else if (f.id in selectedIds) { selectedIds = selectedIds - f.id }
                                        else selectedIds = selectedIds + f.id
                                    },
                                    onClick = { onOpenFolder(f) },
                                )) {
                                    // A cover is drawn cropped to the square tile, with a
                                    // dark-to-clear-to-dark vertical gradient over it so the white
                                    // labels stay readable at the top and bottom.
                                    if (coverUrl != null) {
                                        AsyncImage(model = coverModel(stats[f.id]?.cover), contentDescription = f.name,
                                            modifier = Modifier.fillMaxSize(),
                                            contentScale = ContentScale.Crop)
                                        Box(Modifier.fillMaxSize().background(
                                            Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.38f),
                                                Color.Transparent, Color.Black.copy(alpha = 0.52f)))))
                                    }
                                    Column(Modifier.fillMaxSize().padding(14.dp), verticalArrangement = Arrangement.Bottom) {
                                        // On a cover, the name gets white text on a translucent
                                        // black pill; without one, it uses the theme's plain
                                        // onSurface color. The end padding keeps it clear of the
                                        // tile edge.
                                        Text(f.name, maxLines = 1, overflow = TextOverflow.Ellipsis,
                                            color = if (coverUrl != null) Color.White else MaterialTheme.colorScheme.onSurface,
                                            style = MaterialTheme.typography.titleSmall,
                                            modifier = Modifier.padding(end = 16.dp).then(
                                            if (coverUrl != null) Modifier.background(
                                                Color.Black.copy(alpha = 0.40f),
                                                CircleShape
                                            ).padding(horizontal = 10.dp, vertical = 2.dp) else Modifier))
                                        Spacer(Modifier.size(2.dp))
                                        // Vault tiles prefer the count from stats and fall back to
                                        // the folder's own count. Other types always show the
                                        // folder's count, with a different unit suffix.
                                        Text(
                                            if (type == "vault") "${stats[f.id]?.count ?: f.count}个"
                                            else "${f.count}条",
                                            color = if (sel) MaterialTheme.colorScheme.primary else (if (coverUrl != null) Color.White else MaterialTheme.colorScheme.onSurfaceVariant),
                                            style = MaterialTheme.typography.bodySmall,
                                            modifier = if (coverUrl != null) Modifier.background(
                                                Color.Black.copy(alpha = 0.40f),
                                                CircleShape
                                            ).padding(horizontal = 10.dp, vertical = 2.dp) else Modifier)
                                    }
                                    // In selection mode each tile shows a top-right badge: a
                                    // filled check on primary when selected, an empty circle on a
                                    // translucent surface otherwise.
                                    if (selecting) {
                                        Surface(
                                            modifier = Modifier.align(Alignment.TopEnd).padding(8.dp),
                                            shape = CircleShape,
                                            color = if (sel) MaterialTheme.colorScheme.primary
                                                    else MaterialTheme.colorScheme.surface.copy(alpha = 0.85f),
                                        ) {
                                            Icon(
                                                if (sel) Icons.Default.CheckCircle else Icons.Default.RadioButtonUnchecked,
                                                null,
                                                tint = if (sel) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
                                                modifier = Modifier.size(24.dp),
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // View-model messages stay on screen until the close button calls clearMessage.
            message?.let { m ->
                Snackbar(modifier = Modifier.padding(16.dp),
                    action = { TextButton(onClick = { vm.clearMessage() }) { Text("关闭") } }) { Text(m) }
            }

            importMsg?.let { m ->
                Snackbar(modifier = Modifier.padding(16.dp),
                    action = { TextButton(onClick = { importMsg = null }) { Text("关闭") } }) { Text(m) }
            }

            // Blocking progress dialog while a download is running.
            downloadProgress?.let { msg ->
                AlertDialog(
                    onDismissRequest = {},
                    confirmButton = {},
                    title = { Text("请稍候") },
                    text = {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // This dialog has an empty dismiss handler and no buttons, so it
                            // blocks the screen until the view model sets downloadProgress back to
                            // null.
                            androidx.compose.material3.CircularProgressIndicator(
                                modifier = Modifier.size(32.dp),
                                strokeWidth = 3.dp,
                            )
                            Spacer(Modifier.width(20.dp))
                            Text(text = msg, style = MaterialTheme.typography.bodyMedium)
                        }
                    },
                )
            }

        }
    }

    // Confirm passes a no-op callback to createFolder and closes at once whenever the trimmed name
    // is non-blank. The dialog closes before the create finishes, whether it succeeds or not.
    if (showCreate) {
        AlertDialog(
            onDismissRequest = { showCreate = false },
            confirmButton = {
                TextButton(onClick = {
                    val n = folderName.trim()
                    if (n.isNotBlank()) { vm.createFolder(n) {}; folderName = ""; showCreate = false }
                }) { Text("创建") }
            },
            dismissButton = { TextButton(onClick = { showCreate = false }) { Text("取消") } },
            title = { Text("新建${def.folderNoun}") },
            text = { OutlinedTextField(folderName, { folderName = it }, singleLine = true,
                label = { Text("${def.folderNoun}名称") }) },
        )
    }

    // Saving renames by folder id with the trimmed field text; a blank name keeps the dialog open.
    // Selection mode and the selected id stay as they were.
    renameTarget?.let { f ->
        AlertDialog(
            onDismissRequest = { renameTarget = null },
            confirmButton = {
                TextButton(onClick = {
                    val n = folderName.trim()
                    if (n.isNotBlank()) { vm.renameFolder(f.id, n); renameTarget = null }
                }) { Text("保存") }
            },
            dismissButton = { TextButton(onClick = { renameTarget = null }) { Text("取消") } },
            title = { Text("重命名${def.folderNoun}") },
            text = { OutlinedTextField(folderName, { folderName = it }, singleLine = true,
                label = { Text("新名称") }) },
        )
    }

    // The confirmation text depends on isDefault: a default folder warns that its entries go, any
    // other folder warns that its sub-folders go too.
    deleteTarget?.let { f ->
        AlertDialog(
            onDismissRequest = { deleteTarget = null },
            confirmButton = {
                TextButton(onClick = { vm.deleteFolder(f.id); deleteTarget = null }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { deleteTarget = null }) { Text("取消") } },
            title = { Text("删除${def.folderNoun}") },
            text = {
                val consequence = if (f.isDefault) "其下所有条目将被删除。" else "其中的所有条目（含子目录）将一并删除。"
                Text("确定删除「${f.name}」？$consequence")
            },
        )
    }

    // Confirming deletes every selected id, then closes the dialog and leaves selection mode. The
    // text checks for the literal id "default" to choose which consequence to show.
    if (showBatchDelete) {
        AlertDialog(
            onDismissRequest = { showBatchDelete = false },
            confirmButton = {
                TextButton(onClick = { vm.batchDelete(selectedIds); showBatchDelete = false; selecting = false; selectedIds = emptySet() }) { Text("删除全部") }
            },
            dismissButton = { TextButton(onClick = { showBatchDelete = false }) { Text("取消") } },
            title = { Text("批量删除") },
            text = {
                val consequence = if (selectedIds.contains("default")) {
                    "默认${def.folderNoun}中的条目将被直接删除。"
                } else {
                    "选中的目录及其子目录、其中的所有条目将一并删除。"
                }
                Text("确定删除选中的 ${selectedIds.size} 个目录？$consequence")
            },
        )
    }

    // These states are remembered inside the if, so they reset each time the dialog opens: no
    // recipients, and days of "0".
    if (showShareDialog) {
        var targets by remember { mutableStateOf(setOf<String>()) }
        var days by remember { mutableStateOf("0") }
        AlertDialog(
            onDismissRequest = { showShareDialog = false },
            title = { Text("分享 ${selectedIds.size} 个目录给家人") },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState())
                ) {
                    Text("分享给：", style = MaterialTheme.typography.labelMedium)
                    // RecipientList reports the chosen member set back through onTargetsChange.
                    // The share button stays disabled while that set is empty.
                    RecipientList(family = family, targets = targets,
                        onTargetsChange = { targets = it })
                    Spacer(Modifier.height(12.dp))
                    OutlinedTextField(
                        value = days, onValueChange = { days = it },
                        label = { Text("权限到期时间（天数，0=永久）") },
                        singleLine = true, modifier = Modifier.fillMaxWidth(),
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { vm.shareFolders(selectedIds, targets.toList(), days.toIntOrNull() ?: 0); showShareDialog = false; selecting = false; selectedIds = emptySet() },
                    enabled = targets.isNotEmpty(),
                ) { Text("分享") }
            },
            dismissButton = { TextButton(onClick = { showShareDialog = false }) { Text("取消") } },
        )
    }

    // Folder gate: pick an existing folder, or create one, before the new
    // entry is added into it.
    if (showFolderGate) {
        // The confirm button always tries to create a new folder from gateName. A blank name does
        // nothing and leaves the gate open.
        AlertDialog(
            onDismissRequest = { showFolderGate = false },
            confirmButton = {
                TextButton(onClick = { createAndContinueAdd() }) { Text("新建并添加") }
            },
            dismissButton = { TextButton(onClick = { showFolderGate = false }) { Text("取消") } },
            title = { Text("添加到哪个${def.folderNoun}") },
            text = {
                Column(
                    modifier = Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                ) {
                    // With no top-level folders, the gate shows only a prompt and the name field,
                    // so the only way forward is to create a folder.
                    if (shown.isEmpty()) {
                        Text("还没有${def.folderNoun}。先新建一个，添加的${def.label}才有地方放。",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall)
                    } else {
                        shown.forEach { f ->
                            ListItem(
                                headlineContent = { Text(f.name) },
                                supportingContent = {
                                    Text("${f.count}条",
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.labelSmall)
                                },
                                modifier = Modifier.clickable {
                                    // The gate closes before continueAddInto runs, so it is
                                    // already gone when the navigation callback fires.
                                    showFolderGate = false
                                    continueAddInto(f.id)
                                },
                            )
                            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
                        }
                        Text("或新建：", modifier = Modifier.padding(top = 8.dp, bottom = 2.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelMedium)
                    }
                    // This text feeds createAndContinueAdd, which trims it and clears it once
                    // creation starts.
                    OutlinedTextField(
                        value = gateName, onValueChange = { gateName = it },
                        singleLine = true,
                        label = { Text("新建${def.folderNoun}名称") },
                        placeholder = { Text("输入名称") },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            },
        )
    }
}

/** folders/{type} 路由入口：把导航接到 FoldersScreen 的回调上；密码本整页包在 VaultGate 里。 */
@Composable
fun FolderScreen(type: String, connected: Boolean, family: List<FamilyMember>, navController: NavController) {
    // The same back action serves the screen's back button and VaultGate.
    val back: () -> Unit = { navController.popBackStack() }
    // onCreateEntry is not passed here while onCreateIn is, so on this route adding always goes
    // through the folder gate and then navigates to the create route for the chosen folder id.
    val screen: @Composable () -> Unit = {
        FoldersScreen(
            type = type, family = family, connected = connected,
            onOpenFolder = { navController.navigate(Routes.list(type, it.id, it.name)) },
            onCreateIn = { navController.navigate(Routes.create(type, it)) },
            onBack = back,
        )
    }
    // Only the vault type is handed to VaultGate together with the back action and the screen
    // content; every other type renders the screen directly.
    if (type == "vault") VaultGate(back, screen) else screen()
}
