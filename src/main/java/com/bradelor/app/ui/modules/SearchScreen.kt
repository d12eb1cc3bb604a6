package com.bradelor.app.ui.modules

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.bradelor.app.ui.components.EmptyState
import com.bradelor.app.ui.components.ErrorState
import com.bradelor.app.ui.components.LoadingState
import com.bradelor.app.util.FileHelper
import com.bradelor.app.util.Resource

/**
 * Order sets the tab index. The first entry is also the tab shown as selected when the current tab
 * key matches no entry.
 */
private val SEARCH_TABS = listOf(
    "all" to "全部",
    "doc" to "文档",
    "item" to "物品",
    "health" to "健康",
    "diary" to "日记",
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SearchScreen(
    type: String,
    onEditEntry: (String, String) -> Unit = { _, _ -> },
    onView: (String) -> Unit = {},
    onBack: () -> Unit,
) {
    val viewModel = viewModel<SearchViewModel>()
    val query by viewModel.query.collectAsState()
    val tab by viewModel.tab.collectAsState()
    val result by viewModel.results.collectAsState()
    val context = LocalContext.current
    val fileHelper = remember { FileHelper(context) }
    val keyboardController = LocalSoftwareKeyboardController.current
    val snackbarHostState = remember { SnackbarHostState() }

    // Runs on first composition and again only when type changes, so recompositions do not call
    // seedTab again.
    LaunchedEffect(type) {
        viewModel.seedTab(type)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { SearchTopBarTitle() },
                navigationIcon = { SearchNavigationIcon(onBack) },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .padding(innerPadding)
                .fillMaxSize(),
        ) {
            OutlinedTextField(
                value = query,
                onValueChange = viewModel::onQueryChanged,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                placeholder = { SearchPlaceholder() },
                leadingIcon = { SearchLeadingIcon() },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { viewModel.onSearchAction() }),
                singleLine = true,
            )
            TabRow(
                selectedTabIndex = SEARCH_TABS.indexOfFirst { it.first == tab }.coerceAtLeast(0),
                containerColor = MaterialTheme.colorScheme.surface,
            ) {
                searchTabs(tab, viewModel)
            }
            // A null result shows the start prompt, which is a different screen from a successful
            // search with no matches.
            when (val current = result) {
                null -> EmptyState("开始搜索", "输入关键词，跨文档、物品、健康、日记检索", Icons.Filled.Search)
                is Resource.Loading -> LoadingState()
                is Resource.Error -> ErrorState(current.message)
                is Resource.Success -> {
                    // The count is shown even when it is 0, so an empty result reads "共 0 项" above
                    // the no-match message.
                    Text(
                        text = "共 ${current.data.size} 项",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 6.dp),
                        color = MaterialTheme.colorScheme.outline,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    if (current.data.isEmpty()) {
                        EmptyState("没有匹配结果", "换个关键词或筛选条件试试", Icons.Filled.Search)
                    } else {
                        // The list state is remembered only inside this branch, so leaving it (for
                        // example through Loading) discards the scroll position.
                        val listState = rememberLazyListState()
                        val scrolling = listState.isScrollInProgress
                        // Keyed on the scroll flag, so the effect restarts each time a scroll
                        // begins and again each time it ends.
                        LaunchedEffect(scrolling) {
                            onScrollInProgressChanged(listState, keyboardController)
                        }
                        LazyColumn(
                            state = listState,
                            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 16.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            searchResultItems(
                                results = current.data,
                                keyboardController = keyboardController,
                                onView = onView,
                                onEditEntry = onEditEntry,
                            )
                        }
                    }
                }
                else -> Unit
            }
        }
    }
}
