package com.bradelor.app.ui.modules

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import com.bradelor.app.data.repository.CreatedAtComparator
import com.bradelor.app.data.repository.HomeRepository
import com.bradelor.app.ui.Routes
import com.bradelor.app.ui.components.EmptyState
import com.bradelor.app.ui.components.EntryCard
import com.bradelor.app.ui.components.LoadingState
import com.bradelor.app.ui.main.TopBar

/** 日记首页：最新的在前，点开编辑，右下角写一篇。 */
@Composable
fun DiaryScreen(navController: NavController) {
    val flow = remember { HomeRepository().allEntriesFlow("diary") }
    val entries by flow.collectAsState(initial = null)
    Scaffold(
        topBar = {
            TopBar(title = "日记", onBack = { navController.popBackStack() }) {
                IconButton(onClick = { navController.navigate(Routes.search("diary")) }) { Icon(Icons.Filled.Search, "搜索") }
            }
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = { navController.navigate(Routes.create("diary", "-")) },
                icon = { Icon(Icons.Filled.Edit, null) },
                text = { Text("写日记") },
            )
        },
    ) { pad ->
        val list = entries
        when {
            list == null -> LoadingState()
            list.isEmpty() -> EmptyState("还没有日记", "点右下角写下第一篇", Icons.Filled.EditNote)
            else -> LazyColumn(
                Modifier.padding(pad),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                items(list.sortedWith(CreatedAtComparator().reversed()), key = { it.id }) { e ->
                    EntryCard(e, onClick = { navController.navigate(Routes.edit("diary", e.id)) })
                }
            }
        }
    }
}
