/*
 * Shows one folder of a module type: its subfolders as cards and its entries as a list, each with
 * its own multi-select. The screen also offers import, new subfolders, duplicate-photo removal and
 * download. ContentListScreen maps routes onto EntryListScreen's callbacks. EntryListScreen keeps
 * every dialog and selection flag as remembered state, reads data from an EntryListViewModel keyed
 * by type and folder, and sends each change through that view model. Import flows from the source
 * sheet to a file browser or media picker, and their handlers report back through onImported as a
 * snackbar message.
 */
package com.bradelor.app.ui.modules

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.bradelor.app.data.AppModules
import com.bradelor.app.data.model.Entry
import com.bradelor.app.data.model.FamilyMember
import com.bradelor.app.data.model.Folder
import com.bradelor.app.data.remote.ApiClient
import com.bradelor.app.data.repository.HomeRepository
import com.bradelor.app.ui.ModuleDef
import com.bradelor.app.ui.Routes
import com.bradelor.app.ui.components.EmptyState
import com.bradelor.app.ui.components.EntryCard
import com.bradelor.app.ui.components.ErrorState
import com.bradelor.app.ui.components.LoadingState
import com.bradelor.app.ui.components.RecipientList
import com.bradelor.app.ui.import_.FileBrowserResultHandler
import com.bradelor.app.ui.import_.HideFileBrowserAction
import com.bradelor.app.ui.import_.HideMediaPickerAction
import com.bradelor.app.ui.import_.ImportLauncher
import com.bradelor.app.ui.import_.MediaPickerResultHandler
import com.bradelor.app.ui.import_.SourceChoiceSheet
import com.bradelor.app.ui.moduleOf
import com.bradelor.app.ui.picker.FileBrowser
import com.bradelor.app.ui.picker.MediaPicker
import com.bradelor.app.util.FileHelper
import com.bradelor.app.util.Resource
import com.bradelor.app.util.fileUrl
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** list/{type}/{folderId}/{folderName} 路由入口：导航接到 EntryListScreen 的回调上；密码本包在 VaultGate 里。 */
@Composable
fun ContentListScreen(
    type: String, folderId: String, folderName: String,
    connected: Boolean, family: List<FamilyMember>, navController: NavController,
) {
    // The same back action goes both to the list screen and to VaultGate.
    val back: () -> Unit = { navController.popBackStack() }
    // The screen is kept as a composable lambda, so it can either be drawn directly or handed to
    // VaultGate.
    val screen: @Composable () -> Unit = {
        EntryListScreen(
            type, folderId, folderName, connected, family,
            onOpenFolder = { id, name -> navController.navigate(Routes.list(type, id, name)) },
            onView = { navController.navigate(Routes.viewer(it)) },
            onEdit = { t, id -> navController.navigate(Routes.edit(t, id)) },
            onCreate = { navController.navigate(Routes.create(type, it)) },
            onSearch = { navController.navigate(Routes.search(type)) },
            onBack = back,
        )
    }
    // Only the "vault" type passes through VaultGate; every other type draws the list at once.
    if (type == "vault") VaultGate(back, screen) else screen()
}

/** 目录封面：content:// URI、本机绝对路径，或相对服务器地址的路径。 */
internal fun coverModelOf(cover: String?): Any? = when {
    // Cases are tried in order. Null gives null, content URIs are parsed, and paths starting with
    // "/" become File objects. Anything else, for example "covers/a.jpg", is joined with the API
    // base URL by fileUrl.
    cover == null -> null
    cover.startsWith("content://") -> Uri.parse(cover)
    cover.startsWith("/") -> File(cover)
    else -> fileUrl(ApiClient.baseUrl, cover)
}

/** 未归档里不能新建必须放进目录的条目；不能时给出提示并返回 false。 */
internal fun entryListScreenAddHere(cannotAddHere: Boolean, vm: EntryListViewModel, module: ModuleDef): Boolean {
    // The message uses the module's folder noun. The return value is true when adding is allowed,
    // so a caller can stop on false.
    if (cannotAddHere) vm.setMessage("请先选择${module.folderNoun}再添加，不能存入「未归档」")
    return !cannotAddHere
}

/** 机内媒体：取到本机路径后交给系统应用打开。 */
internal fun openEntryFile(scope: CoroutineScope, fileHelper: FileHelper, vm: EntryListViewModel, entry: Entry) {
    scope.launch {
        // A null path from ensureLocal ends the coroutine without any message.
        val path = vm.ensureLocal(entry.id) ?: return@launch
        // Content URIs are parsed as they are; plain file paths are wrapped with Uri.fromFile.
        val uri = if (path.startsWith("content://")) Uri.parse(path) else Uri.fromFile(File(path))
        // NEW_TASK is needed because the activity is started from the application context rather
        // than an Activity. The read-grant flag lets the receiving app read a content URI.
        val intent = Intent(Intent.ACTION_VIEW).setData(uri)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // startActivity throws when no app can handle the intent. runCatching turns that into a
        // snackbar naming the file.
        runCatching { AppModules.appContext.startActivity(intent) }
            .onFailure { vm.setMessage("没有可以打开「${fileHelper.fileName(uri)}」的应用") }
    }
}

/**
 * 目录内容：子目录卡片与条目列表。子目录和条目各有多选（删除、移动、分享、下载、重命名），
 * 菜单里可导入文件 / 照片、新建子目录、去除重复照片、下载整个目录。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun EntryListScreen(
    type: String, folderId: String, folderName: String,
    connected: Boolean, family: List<FamilyMember>,
    onOpenFolder: (String, String) -> Unit,
    onView: (String) -> Unit,
    onEdit: (type: String, id: String) -> Unit,
    onCreate: (folderId: String) -> Unit,
    onSearch: () -> Unit,
    onBack: () -> Unit,
) {
    // "default" 是未归档，条目不在任何目录里
    val fid = folderId.takeUnless { it.isBlank() || it == "default" }
    // Keying by type and folderId gives each folder page its own view model, so opening a
    // subfolder does not reuse the parent's state. The factory receives fid, which is null for the
    // unfiled view.
    val vm: EntryListViewModel = viewModel(key = "$type/$folderId", factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = EntryListViewModel(type, fid) as T
    })
    val module = moduleOf(type)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one FileHelper and one repository for this screen across recompositions.
    val fileHelper = remember { FileHelper(context) }
    val repo = remember { HomeRepository() }
    // 别处可能增删了子目录，回到本页时刷新
    LifecycleResumeEffect(folderId) { vm.loadSubfolders(); onPauseOrDispose {} }
    val entries by vm.entries.collectAsState()
    // foldersState and subStats stay as State objects instead of delegated values. They are passed
    // to the move row and the subfolder cards and read there, and foldersState is also read by the
    // target dialog.
    val foldersState = vm.folders.collectAsState()
    val subsRes by vm.subfolders.collectAsState()
    val subStats = vm.subStats.collectAsState()
    val message by vm.message.collectAsState()
    val downloadProgress by vm.downloadProgress.collectAsState()
    // Loading, Error and Success all reduce to a plain list here, with anything but Success giving
    // an empty one; the Error case is shown separately in the body.
    val list = (entries as? Resource.Success)?.data.orEmpty()
    val subs = (subsRes as? Resource.Success)?.data.orEmpty()

    // Flags held as MutableState objects are handed to helper actions that change them. The plain
    // var delegates below are only changed inside this function.
    val selecting = remember { mutableStateOf(false) }
    val selectedIds = remember { mutableStateOf(setOf<String>()) }
    val moveMenu = remember { mutableStateOf(false) }
    val showBatchDelete = remember { mutableStateOf(false) }
    val subSelecting = remember { mutableStateOf(false) }
    val subSelectedIds = remember { mutableStateOf(setOf<String>()) }
    val subRenameTarget = remember { mutableStateOf<Folder?>(null) }
    val subFolderName = remember { mutableStateOf("") }
    val showSubBatchDelete = remember { mutableStateOf(false) }
    val showSubShareDialog = remember { mutableStateOf(false) }
    // This starts at the current folderId, so the add dialog's default choice is this folder.
    val targetChoice = remember { mutableStateOf(folderId) }
    val newTargetName = remember { mutableStateOf("") }
    val showTargetDialog = remember { mutableStateOf(false) }
    val showFileBrowser = remember { mutableStateOf(false) }
    val showMediaPicker = remember { mutableStateOf(false) }
    var showSource by remember { mutableStateOf(false) }
    var showNewSub by remember { mutableStateOf(false) }
    var newSubName by remember { mutableStateOf("") }
    var renameTarget by remember { mutableStateOf<Entry?>(null) }
    var renameTitle by remember { mutableStateOf("") }
    var menu by remember { mutableStateOf(false) }
    // doc, item and vault entries must sit in a folder, so adding them is blocked in the unfiled
    // view.
    val cannotAddHere = fid == null && (type == "doc" || type == "item" || type == "vault")
    // The width gives two cards per row. On a 360 dp screen each card is (360 - 44) / 2 = 158 dp
    // wide.
    val cardW = (LocalConfiguration.current.screenWidthDp.dp - 44.dp) / 2

    // Clears both selection modes at once, so the title, icons, bottom bar and add button all
    // return to their normal state together.
    fun endSelection() {
        selecting.value = false; selectedIds.value = emptySet()
        subSelecting.value = false; subSelectedIds.value = emptySet()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(when {
                        // If both flags were set, the entry count would be shown, because this
                        // case is checked first.
                        selecting.value -> "已选 ${selectedIds.value.size}"
                        subSelecting.value -> "已选 ${subSelectedIds.value.size} 个${module.folderNoun}"
                        else -> folderName
                    }, maxLines = 1, overflow = TextOverflow.Ellipsis)
                },
                navigationIcon = {
                    if (selecting.value || subSelecting.value) IconButton(onClick = { endSelection() }) { Icon(Icons.Default.Close, "退出多选") }
                    else IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
                },
                actions = {
                    when {
                        selecting.value -> {
                            // 只选了一条时可以改名
                            val one = list.firstOrNull { it.id in selectedIds.value }
                            // Rename needs exactly one selected id that is still in the loaded
                            // list. The entry is captured before endSelection clears the
                            // selection, so the dialog keeps its target.
                            if (selectedIds.value.size == 1 && one != null) IconButton(onClick = {
                                renameTarget = one; renameTitle = one.title; endSelection()
                            }) { Icon(Icons.Default.Edit, "重命名") }
                            // The button is disabled while nothing is selected.
                            IconButton(onClick = DownloadSelectedAction(vm, selectedIds, selecting),
                                enabled = selectedIds.value.isNotEmpty()) { Icon(Icons.Default.Download, "下载到手机") }
                        }
                        // The action receives the current subfolder list so it can resolve the
                        // selected ids to folders.
                        subSelecting.value -> IconButton(onClick = DownloadSelectedFolders(vm, subs, subSelectedIds, subSelecting),
                            enabled = subSelectedIds.value.isNotEmpty()) { Icon(Icons.Default.Download, "下载到手机") }
                        else -> {
                            IconButton(onClick = onSearch) { Icon(Icons.Default.Search, "搜索") }
                            Box {
                                IconButton(onClick = { menu = true }) { Icon(Icons.Default.MoreVert, "更多") }
                                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                                    // Import needs a real folder id, because the file browser and
                                    // media picker below are only drawn when fid is non-null.
                                    // Vault lists never offer import.
                                    if (fid != null && type != "vault") DropdownMenuItem(text = { Text("导入文件或照片") },
                                        onClick = { menu = false; showSource = true })
                                    // Subfolders can only be created under a real folder, not in
                                    // the unfiled view.
                                    if (fid != null) DropdownMenuItem(text = { Text("新建子${module.folderNoun}") },
                                        onClick = { menu = false; newSubName = ""; showNewSub = true })
                                    if (type != "vault") DropdownMenuItem(text = { Text("去除重复照片") },
                                        onClick = { menu = false; vm.dedupeFolder() })
                                    // Downloads the current folder itself, built from the route's
                                    // id and name, even in the unfiled view where the id may be
                                    // blank or "default".
                                    DropdownMenuItem(text = { Text("下载到手机") },
                                        onClick = { menu = false; vm.downloadFolders(listOf(Folder(folderId, folderName))) })
                                }
                            }
                        }
                    }
                },
            )
        },
        bottomBar = {
            if (selecting.value) Surface(color = MaterialTheme.colorScheme.surfaceVariant) {
                // remember with no keys builds this row content once. Later changes reach it only
                // through the MutableState and State objects it holds, not through fresh
                // arguments.
                remember { EntryListScreenRowContent(moveMenu, selectedIds, type, vm, selecting, foldersState, showBatchDelete) }()
            } else if (subSelecting.value) Surface(color = MaterialTheme.colorScheme.surfaceVariant) {
                // Unlike the entry row above, this row is rebuilt on every recomposition with the
                // current subfolder list.
                EntryListSubFoldersRow(subs, subSelectedIds, subRenameTarget, subFolderName, subSelecting, vm,
                    showSubBatchDelete, connected, showSubShareDialog)
            }
        },
        floatingActionButton = {
            if (!selecting.value && !subSelecting.value) FloatingActionButton(
                onClick = EntryListScreenAddClick(folderId, cannotAddHere, vm, module, targetChoice, newTargetName, showTargetDialog),
            ) { remember(module) { EntryListScreenAddIcon(module) }() }
        },
        // Scaffold 把消息条放在 + 按钮上方，不被它盖住
        snackbarHost = {
            message?.let { m ->
                Snackbar(modifier = Modifier.padding(16.dp),
                    action = { TextButton(onClick = { vm.clearMessage() }) { Text("关闭") } }) { Text(m) }
            }
        },
    ) { pad ->
        Box(Modifier.padding(pad).fillMaxSize()) {
            // Order decides what is shown. An error always wins. Loading only blocks the screen
            // while there are no subfolders to draw. The empty state needs both lists empty.
            when {
                entries is Resource.Error -> ErrorState((entries as Resource.Error).message)
                entries is Resource.Loading && subs.isEmpty() -> LoadingState()
                list.isEmpty() && subs.isEmpty() -> EmptyState("还没有${module.label}", "点右下角的 + 添加", module.icon)
                else -> LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    if (subs.isNotEmpty()) {
                        // The label lambda is remembered per module and then called with this item
                        // scope.
                        item(key = "sub-label") { remember(module) { EntryListFolderNounLabel(module) }(this) }
                        item(key = "subs") { SubFolderRow(subs, cardW, type, onOpenFolder, subStats, subSelecting, subSelectedIds) }
                    }
                    items(list, key = { it.id }) { e ->
                        val isDevice = e.isDeviceMedia
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Device media never get a checkbox or a long-press selection, so they
                            // cannot enter batch actions.
                            if (selecting.value && !isDevice) Checkbox(checked = e.id in selectedIds.value,
                                onCheckedChange = toggleEntrySelection(e, selectedIds))
                            Box(Modifier.weight(1f)) {
                                // Vault cards get their metadata decrypted for display; every
                                // other type passes null.
                                EntryCard(
                                    entry = e,
                                    onClick = openEntryAction(e, isDevice, onView, onEdit, selecting, selectedIds, scope, fileHelper, vm),
                                    onLongClick = if (isDevice) null else selectEntryAction(e, selecting, selectedIds),
                                    vaultPayload = if (type == "vault") decryptVaultPayload(e.metadata) else null,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // 阻塞式进度框：下载 / 去重进行中
    downloadProgress?.let { msg ->
        AlertDialog(
            onDismissRequest = {}, confirmButton = {}, title = { Text("请稍候") },
            text = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The dialog cannot be dismissed, because its dismiss request does nothing. It
                    // stays until downloadProgress goes back to null.
                    CircularProgressIndicator(modifier = Modifier.size(32.dp), strokeWidth = 3.dp)
                    Spacer(Modifier.width(20.dp))
                    Text(msg)
                }
            },
        )
    }

    // 添加：先选放进哪个目录（当前 / 其他 / 新建在当前目录下）
    if (showTargetDialog.value) {
        // The folder choices come from the view model's folder state, and until that state is a
        // Success only the new-name field appears.
        val all = (foldersState.value as? Resource.Success)?.data?.folders.orEmpty()
        AlertDialog(
            onDismissRequest = { showTargetDialog.value = false },
            title = { Text("添加到哪个${module.folderNoun}") },
            text = {
                Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                    // Tapping a row or its radio selects that folder and clears any typed name.
                    all.forEach { f ->
                        Row(Modifier.fillMaxWidth().clickable { targetChoice.value = f.id; newTargetName.value = "" },
                            verticalAlignment = Alignment.CenterVertically) {
                            // A typed name overrides the radio choice, so no radio shows as
                            // selected while the field has text.
                            RadioButton(selected = targetChoice.value == f.id && newTargetName.value.isBlank(),
                                onClick = { targetChoice.value = f.id; newTargetName.value = "" })
                            Text(f.name)
                        }
                    }
                    // On confirm, a trimmed non-empty name creates a folder under fid and opens
                    // creation there once its id arrives, and a null id opens nothing. Otherwise
                    // creation opens in the chosen folder.
                    OutlinedTextField(newTargetName.value, { newTargetName.value = it }, singleLine = true,
                        label = { Text("或新建${module.folderNoun}") }, modifier = Modifier.fillMaxWidth())
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    showTargetDialog.value = false
                    val n = newTargetName.value.trim()
                    if (n.isNotEmpty()) vm.createFolderIn(n, fid) { id -> if (id != null) onCreate(id) }
                    else onCreate(targetChoice.value)
                }) { Text("继续") }
            },
            dismissButton = { TextButton(onClick = { showTargetDialog.value = false }) { Text("取消") } },
        )
    }

    // newSubName is reset to empty each time the menu opens this dialog. The name is trimmed when
    // Create is pressed.
    if (showNewSub) {
        AlertDialog(
            onDismissRequest = { showNewSub = false },
            title = { Text("新建子${module.folderNoun}") },
            text = { OutlinedTextField(newSubName, { newSubName = it }, singleLine = true, label = { Text("${module.folderNoun}名称") }) },
            confirmButton = { TextButton(onClick = { vm.createFolder(newSubName.trim()); showNewSub = false }) { Text("创建") } },
            dismissButton = { TextButton(onClick = { showNewSub = false }) { Text("取消") } },
        )
    }

    // renameTitle was set to the entry's current title when the rename button was tapped. The
    // title is passed to renameEntry without trimming.
    renameTarget?.let { e ->
        AlertDialog(
            onDismissRequest = { renameTarget = null },
            title = { Text("重命名") },
            text = { OutlinedTextField(renameTitle, { renameTitle = it }, singleLine = true, label = { Text("新名称") }) },
            confirmButton = { TextButton(onClick = { vm.renameEntry(e.id, renameTitle); renameTarget = null }) { Text("保存") } },
            dismissButton = { TextButton(onClick = { renameTarget = null }) { Text("取消") } },
        )
    }

    // Confirming deletes every selected id through the view model, then clears both selection
    // modes.
    if (showBatchDelete.value) {
        AlertDialog(
            onDismissRequest = { showBatchDelete.value = false },
            title = { Text("批量删除") },
            text = { Text("确定删除选中的 ${selectedIds.value.size} 条${module.label}？") },
            confirmButton = {
                TextButton(onClick = { vm.batchDelete(selectedIds.value); showBatchDelete.value = false; endSelection() }) {
                    Text("删除", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = { showBatchDelete.value = false }) { Text("取消") } },
        )
    }

    // The name is trimmed before renameSubfolder is called. The field's starting text comes from
    // wherever subFolderName was set together with subRenameTarget.
    subRenameTarget.value?.let { f ->
        AlertDialog(
            onDismissRequest = ClearSubRenameTarget(subRenameTarget),
            title = { Text("重命名${module.folderNoun}") },
            text = { OutlinedTextField(subFolderName.value, SetSubFolderName(subFolderName), singleLine = true, label = { Text("新名称") }) },
            confirmButton = { TextButton(onClick = { vm.renameSubfolder(f.id, subFolderName.value.trim()); subRenameTarget.value = null }) { Text("保存") } },
            dismissButton = { TextButton(onClick = ClearSubRenameTarget(subRenameTarget)) { Text("取消") } },
        )
    }

    // The count comes from the current subfolder selection. Confirming hands that selection and
    // both flags to BatchDeleteSubfolders.
    if (showSubBatchDelete.value) {
        AlertDialog(
            onDismissRequest = HideSubBatchDelete(showSubBatchDelete),
            title = { Text("删除${module.folderNoun}") },
            text = { Text("选中的 ${subSelectedIds.value.size} 个${module.folderNoun}及其中的所有条目将一并删除。") },
            confirmButton = {
                TextButton(onClick = BatchDeleteSubfolders(vm, subSelectedIds, showSubBatchDelete, subSelecting)) {
                    Text("删除", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = HideSubBatchDelete(showSubBatchDelete)) { Text("取消") } },
        )
    }

    // These remembers live inside the if block, so they are dropped when the dialog closes and
    // recreated on the next opening.
    if (showSubShareDialog.value) {
        // 每次打开都从空的收件人和 0 天开始
        val targets = remember { mutableStateOf(setOf<String>()) }
        val days = remember { mutableStateOf("0") }
        AlertDialog(
            onDismissRequest = HideSubShareDialog(showSubShareDialog),
            title = { Text("分享 ${subSelectedIds.value.size} 个${module.folderNoun}给家人") },
            text = {
                Column {
                    // Recipients are kept as a set of ids, and the Share button stays disabled
                    // until at least one is picked.
                    RecipientList(family = family, targets = targets.value, onTargetsChange = SetTargets(targets))
                    // Input passes through SetDaysDigitsOnly. The field starts at "0", which the
                    // label gives as permanent.
                    OutlinedTextField(days.value, SetDaysDigitsOnly(days), singleLine = true,
                        label = { Text("权限到期时间（天数，0=永久）") }, modifier = Modifier.fillMaxWidth())
                }
            },
            confirmButton = {
                TextButton(onClick = ShareSubfolders(vm, subSelectedIds, targets, days, showSubShareDialog, subSelecting),
                    enabled = targets.value.isNotEmpty()) { Text("分享") }
            },
            dismissButton = { TextButton(onClick = HideSubShareDialog(showSubShareDialog)) { Text("取消") } },
        )
    }

    // 导入：来源选择 → 文件浏览器 / 相册 → runImport
    val onImported: (Int, Int, String?) -> Unit = { n, dup, err ->
        vm.setMessage(listOfNotNull("已导入 $n 个", if (dup > 0) "跳过重复 $dup 个" else null, err).joinToString("，"))
    }
    // Both launcher lambdas only set flags; the pickers themselves are drawn by the blocks below.
    if (showSource) SourceChoiceSheet(
        ImportLauncher(importAlbum = { showMediaPicker.value = true }, importFiles = { showFileBrowser.value = true }),
        onDismiss = { showSource = false },
    )
    // The pickers also require fid, so neither opens in the unfiled view even when its flag is
    // set.
    if (fid != null && showFileBrowser.value) FileBrowser(
        onPicked = FileBrowserResultHandler(scope, showFileBrowser, repo, fid, onImported),
        onDismiss = HideFileBrowserAction(showFileBrowser),
    )
    // Picked media are handed the same onImported as files. For example, 3 imported, 1 duplicate
    // and no error give the message "已导入 3 个，跳过重复 1 个".
    if (fid != null && showMediaPicker.value) MediaPicker(
        onPicked = MediaPickerResultHandler(scope, showMediaPicker, repo, fid, onImported),
        onDismiss = HideMediaPickerAction(showMediaPicker),
    )
}
