package com.bradelor.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.bradelor.app.data.AppModules
import com.bradelor.app.data.model.Entry
import com.bradelor.app.data.model.Share
import com.bradelor.app.data.repository.HomeRepository
import com.bradelor.app.ui.components.RecipientList
import com.bradelor.app.ui.main.TopBar
import com.bradelor.app.ui.settings.SettingsViewModel
import com.bradelor.app.util.Resource
import kotlinx.coroutines.launch
import java.io.File

/** 缓存上限选项 */
private val CACHE_LIMITS = listOf("1 GB" to (1L shl 30), "2 GB" to (2L shl 30), "5 GB" to (5L shl 30), "10 GB" to (10L shl 30))

/** 设置：账号与角色、服务器地址、同步、分享管理、退出登录。错误由 AppNavigation 的全局 Snackbar 显示。 */
@Composable
fun SettingsScreen(viewModel: SettingsViewModel, navController: NavController) {
    val settings = AppModules.settings
    val scope = rememberCoroutineScope()
    val user by viewModel.accountUser.collectAsState()
    val role by viewModel.role.collectAsState()
    val serverUrl by viewModel.serverUrl.collectAsState()
    val myShares by viewModel.myShares.collectAsState()
    val allShares by viewModel.allShares.collectAsState()
    var onDemand by remember { mutableStateOf(settings.onDemandSync) }
    var cacheLimit by remember { mutableStateOf(settings.cacheLimitBytes) }
    var lastSync by remember { mutableStateOf(settings.lastSync) }
    var syncing by remember { mutableStateOf(false) }
    var showCreate by remember { mutableStateOf(false) }
    var renewTarget by remember { mutableStateOf<Share?>(null) }
    var editTarget by remember { mutableStateOf<Share?>(null) }
    var openTarget by remember { mutableStateOf<Share?>(null) }

    LaunchedEffect(Unit) {
        viewModel.refreshAccountInfo()
        viewModel.refreshShareContext()
    }

    Scaffold(topBar = { TopBar("设置", { navController.popBackStack() }) }) { pad ->
        Column(
            Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Section("账号") {
                Text(user?.displayName?.ifBlank { null } ?: user?.username ?: viewModel.username.value)
                Text("角色：" + if (role == "admin") "管理员" else "家庭成员", color = MaterialTheme.colorScheme.outline)
                OutlinedButton(onClick = { viewModel.disconnect() }) { Text("退出登录") }
            }
            Section("服务器") {
                OutlinedTextField(
                    value = serverUrl, onValueChange = viewModel::updateServerUrl,
                    label = { Text("服务器地址") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
                TextButton(onClick = { viewModel.saveServerUrl() }) { Text("保存地址") }
            }
            Section("同步") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("按需同步（打开时再下载文件）", Modifier.weight(1f))
                    Switch(checked = onDemand, onCheckedChange = { onDemand = it; settings.onDemandSync = it })
                }
                Text("缓存上限", style = MaterialTheme.typography.labelMedium)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    CACHE_LIMITS.forEach { (label, bytes) ->
                        FilterChip(
                            selected = cacheLimit == bytes,
                            onClick = { cacheLimit = bytes; settings.cacheLimitBytes = bytes },
                            label = { Text(label) },
                        )
                    }
                }
                // 存下的文字已以"上次同步"开头
                Text(lastSync.ifBlank { "上次同步：从未" }, color = MaterialTheme.colorScheme.outline)
                Button(enabled = !syncing, onClick = {
                    syncing = true
                    scope.launch {
                        runCatching { HomeRepository().sync() }
                        lastSync = settings.lastSync
                        syncing = false
                        // 会话过期：与启动同步一样回到登录页
                        if (HomeRepository.sessionExpired) {
                            HomeRepository.clearSessionExpired()
                            viewModel.disconnect()
                        }
                    }
                }) { Text(if (syncing) "同步中…" else "立即同步") }
            }
            Section("我的分享") {
                ShareList(myShares, admin = false,
                    onOpen = { openTarget = it },
                    onRevoke = { viewModel.revokeShare(it.entryId, it.folderId, it.sharedWith ?: "*") },
                    onRenew = { renewTarget = it })
                TextButton(onClick = { showCreate = true }) { Text("分享目录给家人") }
            }
            if (role == "admin") Section("全部分享（管理员）") {
                ShareList(allShares, admin = true,
                    onOpen = { openTarget = it },
                    onRevoke = { viewModel.adminDeleteShare(it.id) },
                    onRenew = { editTarget = it })
            }
        }
    }

    if (showCreate) CreateShareDialog(viewModel) { showCreate = false }
    renewTarget?.let { s ->
        DaysDialog("续期分享", onDismiss = { renewTarget = null }) { days -> viewModel.renewMyShare(s, days); renewTarget = null }
    }
    editTarget?.let { s -> AdminEditDialog(viewModel, s) { editTarget = null } }
    openTarget?.let { s -> ShareContentDialog(viewModel, s) { openTarget = null } }
}

@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

/** 分享列表；admin 时第二个按钮是删除，第三个是编辑 */
@Composable
private fun ShareList(
    shares: Resource<List<Share>>, admin: Boolean,
    onOpen: (Share) -> Unit, onRevoke: (Share) -> Unit, onRenew: (Share) -> Unit,
) {
    when (shares) {
        is Resource.Loading -> Text("加载中…")
        is Resource.Error -> Text(shares.message, color = MaterialTheme.colorScheme.error)
        is Resource.Success -> {
            if (shares.data.isEmpty()) Text("暂无分享", color = MaterialTheme.colorScheme.outline)
            shares.data.forEach { s ->
                HorizontalDivider()
                Text("${s.title ?: "未命名"}（${s.kindLabel}）", style = MaterialTheme.typography.bodyLarge)
                Text(
                    (if (admin) "${s.ownerLabel} → " else "给 ") + s.recipient +
                        " · 到期 ${s.expiryText}" + (if (s.expired) "（已过期）" else "") + " · 创建 ${s.createdText}",
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.outline,
                )
                Row {
                    TextButton(onClick = { onOpen(s) }) { Text("查看") }
                    TextButton(onClick = { onRevoke(s) }) { Text(if (admin) "删除" else "撤销") }
                    TextButton(onClick = { onRenew(s) }) { Text(if (admin) "编辑" else "续期") }
                }
            }
        }
    }
}

/** 天数输入；0 = 永久，非数字按 0 */
@Composable
private fun DaysDialog(title: String, onDismiss: () -> Unit, extra: @Composable () -> Unit = {}, onConfirm: (Int) -> Unit) {
    var days by remember { mutableStateOf("0") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                extra()
                OutlinedTextField(
                    value = days, onValueChange = { v -> days = v.filter { it.isDigit() } },
                    label = { Text("天数（0=永久）") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(days.toIntOrNull() ?: 0) }) { Text("确定") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/** 选一个一级目录 + 接收人 + 天数，建目录分享 */
@Composable
private fun CreateShareDialog(vm: SettingsViewModel, onDismiss: () -> Unit) {
    val choices by vm.shareFolderChoices.collectAsState()
    val family by vm.family.collectAsState()
    var chosen by remember { mutableStateOf<SettingsViewModel.FolderChoice?>(null) }
    var targets by remember { mutableStateOf(setOf<String>()) }
    DaysDialog("分享目录", onDismiss, extra = {
        if (choices.isEmpty()) Text("没有可分享的目录", color = MaterialTheme.colorScheme.outline)
        Column(Modifier.heightIn(max = 220.dp).verticalScroll(rememberScrollState())) {
            choices.forEach { c ->
                Row(Modifier.fillMaxWidth().clickable { chosen = c }, verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected = chosen == c, onClick = { chosen = c })
                    Text("${moduleOf(c.type).label} / ${c.folder.name}")
                }
            }
        }
        Text("分享给：", style = MaterialTheme.typography.labelMedium)
        RecipientList(family = family, targets = targets, onTargetsChange = { targets = it })
    }) { days ->
        val c = chosen
        if (c == null || targets.isEmpty()) {
            vm.message.value = "请选择目录和接收人"
        } else {
            vm.createShareFolder(c.type, c.folder.id, targets.toList(), days)
        }
        onDismiss()
    }
}

/** 管理员修改分享的接收人与期限 */
@Composable
private fun AdminEditDialog(vm: SettingsViewModel, share: Share, onDismiss: () -> Unit) {
    val family by vm.family.collectAsState()
    var targets by remember { mutableStateOf(setOf(share.sharedWith ?: "*")) }
    DaysDialog("编辑分享", onDismiss, extra = {
        RecipientList(family = family, targets = targets, onTargetsChange = { targets = it })
    }) { days ->
        // 一条分享只有一个接收人，"*" 表示所有家人
        vm.adminUpdateShare(share.id, targets.firstOrNull(), days)
        onDismiss()
    }
}

/** 打开分享内容：列出条目；点带附件的条目下载预览（图片直接显示） */
@Composable
private fun ShareContentDialog(vm: SettingsViewModel, share: Share, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    var content by remember { mutableStateOf<Resource<List<Entry>>>(Resource.Loading()) }
    var preview by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(share.id) { content = vm.shareContent(share) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(share.title ?: "分享内容") },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                when (val c = content) {
                    is Resource.Loading -> Text("加载中…")
                    is Resource.Error -> Text(c.message, color = MaterialTheme.colorScheme.error)
                    is Resource.Success -> {
                        if (c.data.isEmpty()) Text("没有内容")
                        c.data.forEach { e ->
                            Text(e.title.ifBlank { "未命名" }, Modifier.fillMaxWidth().clickable {
                                scope.launch {
                                    when (val r = vm.cacheShareAttachment(e, share.ownerId.orEmpty())) {
                                        is Resource.Success -> preview = r.data
                                        is Resource.Error -> vm.message.value = r.message
                                        else -> {}
                                    }
                                }
                            }.padding(vertical = 4.dp), style = MaterialTheme.typography.bodyLarge)
                            e.content?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                        }
                    }
                }
                preview?.let { p ->
                    HorizontalDivider()
                    if (p.substringAfterLast('.').lowercase() in setOf("jpg", "jpeg", "png", "webp", "gif")) {
                        AsyncImage(model = File(p), contentDescription = null, modifier = Modifier.fillMaxWidth())
                    } else {
                        Text("已下载到本机：$p", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
    )
}
