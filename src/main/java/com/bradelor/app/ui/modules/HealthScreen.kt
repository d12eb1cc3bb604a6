package com.bradelor.app.ui.modules

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import com.bradelor.app.data.model.Entry
import com.bradelor.app.data.model.HealthProfile
import com.bradelor.app.data.repository.HomeRepository
import com.bradelor.app.ui.Routes
import com.bradelor.app.ui.main.TopBar

/**
 * 健康首页：成员筛选、常驻档案（编辑/移除/导出 PDF）与所选成员的就诊记录。
 * 深链 bradelor://health/<成员> 可把成员名放进本页的 savedStateHandle["member"] 以预选。
 */
@Composable
fun HealthScreen(navController: NavController) {
    val vm: HealthHomeViewModel = viewModel()
    val repo = remember { HomeRepository() }
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val members = vm.members.collectAsState()
    val profiles = vm.profiles.collectAsState()
    val visits = vm.visits.collectAsState()
    val loading by vm.loading.collectAsState()
    val message by vm.message.collectAsState()
    val selectedMember = remember {
        mutableStateOf(navController.currentBackStackEntry?.savedStateHandle?.get<String>("member") ?: "All")
    }
    val showAddMember = remember { mutableStateOf(false) }
    val newMember = remember { mutableStateOf("") }
    val newAge = remember { mutableStateOf("") }
    val newGender = remember { mutableStateOf("") }
    val newIdCard = remember { mutableStateOf("") }
    val removeTarget = remember { mutableStateOf<String?>(null) }
    val visitDeleteTarget = remember { mutableStateOf<Entry?>(null) }
    val editTarget = remember { mutableStateOf<HealthProfile?>(null) }
    val showExportPicker = remember { mutableStateOf(false) }
    val exporting = remember { mutableStateOf(false) }
    val previewPath = remember { mutableStateOf("") }

    LaunchedEffect(Unit) { vm.refresh() }
    LaunchedEffect(message) { message?.let { snackbar.showSnackbar(it); vm.clearMessage() } }

    val onCreateVisit: (String) -> Unit = { m -> navController.navigate(Routes.createVisit(m.takeIf { it != "All" })) }
    val selected = selectedMember.value
    val shownVisits = if (selected == "All") visits.value else visits.value.filter { it.metadata?.get("member") == selected }
    val shownProfiles = if (selected == "All") members.value else members.value.filter { it == selected }
    val profileContent = ProfileListItemContent(shownProfiles, profiles, editTarget, removeTarget, selectedMember)

    Scaffold(
        topBar = { TopBar("健康", onBack = { navController.popBackStack() }) },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        LazyColumn(
            Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                MemberRow(selectedMember, visits, members, profiles)
                TextButton(onClick = OpenAddMemberAction(showAddMember, newMember, newAge, newGender, newIdCard)) {
                    Icon(Icons.Filled.PersonAdd, null); Text("添加成员")
                }
            }
            if (members.value.isEmpty() && !loading) emptyMemberItem(showAddMember, newMember, newAge, newGender, newIdCard)
            item { HealthArchiveHeaderItem(showExportPicker, exporting)(this) }
            items(shownProfiles.size, key = { ProfileKeyFormatter(shownProfiles[it]) }) { i -> profileContent.invoke(this, i) }
            item { VisitHeaderItem(shownVisits, onCreateVisit, selectedMember)(this) }
            if (shownVisits.isEmpty()) {
                emptyVisitsItem(onCreateVisit, selectedMember)
            } else {
                items(shownVisits, key = VisitIdSelector) { e ->
                    VisitRow(e, onOpen = { navController.navigate(Routes.edit("health", e.id)) },
                        onDelete = { setVisitDeleteTarget(visitDeleteTarget, e) })
                }
            }
        }
    }

    if (showAddMember.value) {
        AlertDialog(
            onDismissRequest = HideAddMemberDialog(showAddMember),
            title = { Text("添加成员") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    OutlinedTextField(newMember.value, SetNewMemberName(newMember), label = { Text("姓名") }, singleLine = true)
                    OutlinedTextField(newAge.value, SetNewAgeDigits(newAge), label = { Text("年龄") }, singleLine = true)
                    OutlinedTextField(newGender.value, SetNewGender(newGender), label = { Text("性别") }, singleLine = true)
                    OutlinedTextField(newIdCard.value, SetNewIdCard(newIdCard), label = { Text("身份证号") }, singleLine = true)
                }
            },
            confirmButton = {
                TextButton(enabled = newMember.value.isNotBlank(), onClick = {
                    vm.addMember(newMember.value, newAge.value, newGender.value, newIdCard.value)
                    HideAddMemberDialog(showAddMember)()
                }) { Text("添加") }
            },
            dismissButton = { TextButton(onClick = HideAddMemberDialog(showAddMember)) { Text("取消") } },
        )
    }
    removeTarget.value?.let { name ->
        AlertDialog(
            onDismissRequest = ClearRemoveTarget(removeTarget),
            title = { Text("移除成员") },
            text = { Text("移除「$name」及其健康档案？就诊记录会保留。") },
            confirmButton = { TextButton(onClick = RemoveMemberConfirm(vm, name, removeTarget)) { Text("移除") } },
            dismissButton = { TextButton(onClick = ClearRemoveTarget(removeTarget)) { Text("取消") } },
        )
    }
    visitDeleteTarget.value?.let { e ->
        AlertDialog(
            onDismissRequest = ClearVisitDeleteTarget(visitDeleteTarget),
            title = { Text("删除就诊记录") },
            text = { Text("删除 ${HealthHomeViewModel.visitDateOf(e).take(10)} 的就诊记录？") },
            confirmButton = { TextButton(onClick = DeleteVisitConfirm(vm, e, visitDeleteTarget)) { Text("删除") } },
            dismissButton = { TextButton(onClick = ClearVisitDeleteTarget(visitDeleteTarget)) { Text("取消") } },
        )
    }
    if (showExportPicker.value) {
        AlertDialog(
            onDismissRequest = HideExportPicker(showExportPicker),
            title = { Text("导出 PDF") },
            text = {
                Column {
                    TextButton(onClick = ExportAllPdf(scope, exporting, showExportPicker, repo, vm, previewPath)) {
                        with(MembersButtonLabel(members)) { Label() }
                    }
                    members.value.forEach { m ->
                        TextButton(onClick = ExportMemberPdf(m, scope, exporting, showExportPicker, repo, vm, previewPath)) {
                            with(MemberNameLabel(m)) { Label() }
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = HideExportPicker(showExportPicker)) { Text("取消") } },
        )
    }
    if (previewPath.value.isNotEmpty()) PdfPreviewDialog(previewPath.value) { previewPath.value = "" }
    editTarget.value?.let { p ->
        ProfileEditorDialog(p, repo, onDismiss = { editTarget.value = null }) { saved ->
            vm.saveProfile(saved)
            editTarget.value = null
        }
    }
}
