package com.bradelor.app.ui.modules

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.bradelor.app.data.model.ReminderRecord
import com.bradelor.app.data.repository.HomeRepository
import com.bradelor.app.ui.main.TopBar
import com.bradelor.app.util.Resource
import kotlinx.coroutines.launch

// 提醒页：备忘与生日（公历/农历）列表，新建、编辑、确认后删除；写入后重排闹钟。
@Composable
fun RemindersScreen(navController: NavController) {
    val repo = remember { HomeRepository() }
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val records = remember { mutableStateOf(emptyList<ReminderRecord>()) }
    val removedIds = remember { mutableSetOf<String>() }
    val editor = remember { mutableStateOf<EditorTarget?>(null) }
    val toBeDeleted = remember { mutableStateOf<ReminderRecord?>(null) }
    val members = remember { repo.healthMembers() }
    LaunchedEffect(Unit) { reload(repo, removedIds, records) }

    Scaffold(
        topBar = { TopBar("提醒", onBack = { navController.popBackStack() }) },
        snackbarHost = { SnackbarHost(snackbar) },
    ) { padding ->
        LazyColumn(Modifier.padding(padding).fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilledTonalButton(onClick = { editor.value = EditorTarget("memo", null) }) {
                        Icon(Icons.Filled.Add, null); Text("新建备忘录")
                    }
                    FilledTonalButton(onClick = { editor.value = EditorTarget("birthday", null) }) {
                        Icon(Icons.Filled.Add, null); Text("添加生日")
                    }
                }
            }
            if (records.value.isEmpty()) {
                item { Text("还没有提醒", Modifier.padding(top = 24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            RemindersListContent(records.value, editor, toBeDeleted)(this)
        }
    }

    toBeDeleted.value?.let { rec ->
        AlertDialog(
            onDismissRequest = ClearToBeDeletedAction(toBeDeleted),
            title = { Text("删除提醒") },
            text = { Text("确定删除「${rec.displayTitle}」？") },
            confirmButton = {
                TextButton(onClick = DeleteReminderConfirm(removedIds, rec, scope, toBeDeleted, records, repo, snackbar)) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = ClearToBeDeletedAction(toBeDeleted)) { Text("取消") } },
        )
    }
    editor.value?.let { target ->
        ReminderEditorDialog(target, members, onDismiss = { editor.value = null }) { rec ->
            scope.launch {
                when (val r = repo.saveReminderRecord(rec)) {
                    is Resource.Success -> {
                        editor.value = null
                        saveFeedback(target, r.data, snackbar, repo, removedIds, records)
                    }
                    is Resource.Error -> snackbar.showSnackbar(r.message)
                    else -> Unit
                }
            }
        }
    }
}
