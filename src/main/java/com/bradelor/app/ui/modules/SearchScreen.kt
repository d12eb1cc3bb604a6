/*
 * Renders a search screen whose query, selected tab and results all live in SearchViewModel as
 * state flows; this code only collects them and sends text edits, the IME search action and tab
 * clicks back as calls. The `type` argument seeds the tab through an effect keyed on it. The
 * results area shows one of four states: not yet searched, loading, error, or a count plus a list.
 * Tapping a result hides the keyboard and navigates through the NavController, to the viewer for
 * documents and to the editor for other types, and the keyboard is also hidden when the list
 * starts scrolling.
 */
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
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Tab
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.navigation.NavController
import com.bradelor.app.data.model.Entry
import com.bradelor.app.ui.Routes
import com.bradelor.app.ui.components.EmptyState
import com.bradelor.app.ui.components.EntryCard
import com.bradelor.app.ui.components.ErrorState
import com.bradelor.app.ui.components.LoadingState
import com.bradelor.app.util.FileHelper
import com.bradelor.app.util.Resource

/**
 * Each pair's first value is the key compared with the view model's tab and passed to setTab, and
 * the second is the visible label; list order fixes each tab's index in the TabRow.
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
fun SearchScreen(type: String, navController: NavController) {
    val onEditEntry: (String, String) -> Unit = { t, id -> navController.navigate(Routes.edit(t, id)) }
    val onView: (String) -> Unit = { navController.navigate(Routes.viewer(it)) }
    val onBack: () -> Unit = { navController.popBackStack() }
    // The view model comes from the nearest ViewModelStoreOwner, so query, tab and results outlive
    // recomposition instead of being rebuilt on each pass.
    val viewModel = viewModel<SearchViewModel>()
    val query by viewModel.query.collectAsState()
    val tab by viewModel.tab.collectAsState()
    val result by viewModel.results.collectAsState()
    val context = LocalContext.current
    val fileHelper = remember { FileHelper(context) }
    val keyboardController = LocalSoftwareKeyboardController.current
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on type, this runs on first composition and again only when type changes, so a tab the
    // user picks later is not reseeded on recomposition.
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
            // indexOfFirst gives -1 for a tab that is not a SEARCH_TABS key, and coerceAtLeast(0)
            // turns that into index 0; for example "diary" gives 4, while an unknown key gives -1
            // and then 0, the "all" position.
            TabRow(
                selectedTabIndex = SEARCH_TABS.indexOfFirst { it.first == tab }.coerceAtLeast(0),
                containerColor = MaterialTheme.colorScheme.surface,
            ) {
                searchTabs(tab, viewModel)
            }
            // Copying result into `current` allows the smart casts below; null means no search has
            // produced a Resource yet, and any other Resource subtype draws nothing under the
            // tabs.
            when (val current = result) {
                null -> EmptyState("开始搜索", "输入关键词，跨文档、物品、健康、日记检索", Icons.Filled.Search)
                is Resource.Loading -> LoadingState()
                is Resource.Error -> ErrorState(current.message)
                is Resource.Success -> {
                    // The count shows even for an empty Success, so "共 0 项" appears above the
                    // no-match state.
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
                        // The list state is remembered inside this branch only, so leaving it, for
                        // example when a new search goes to Loading, drops it and the next result
                        // list starts at the top.
                        val listState = rememberLazyListState()
                        val scrolling = listState.isScrollInProgress
                        // Reading isScrollInProgress during composition and keying the effect on
                        // it relaunches the effect each time scrolling starts or stops.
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

@Composable
private fun SearchTopBarTitle() { Text("搜索") }

@Composable
private fun SearchNavigationIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, "返回") }
}

@Composable
private fun SearchPlaceholder() { Text("按标题搜索") }

@Composable
private fun SearchLeadingIcon() { Icon(Icons.Filled.Search, null) }

/** One tab per SEARCH_TABS entry. */
@Composable
private fun searchTabs(tab: String, viewModel: SearchViewModel) {
    // Each Tab is selected only when its key equals tab exactly, so an unknown tab key leaves
    // every tab unselected even though the indicator sits on index 0.
    SEARCH_TABS.forEach { (key, label) ->
        Tab(selected = tab == key, onClick = { viewModel.setTab(key) }, text = { Text(label) })
    }
}

/** Hides the keyboard once the result list starts scrolling. */
private fun onScrollInProgressChanged(listState: LazyListState, keyboardController: SoftwareKeyboardController?) {
    // The effect calls this on both transitions, but the keyboard is hidden only when scrolling
    // has started; a null controller skips the hide.
    if (listState.isScrollInProgress) keyboardController?.hide()
}

/** Result rows: documents open in the viewer, other types in the editor. */
private fun LazyListScope.searchResultItems(
    results: List<Entry>,
    keyboardController: SoftwareKeyboardController?,
    onView: (String) -> Unit,
    onEditEntry: (String, String) -> Unit,
) {
    // Rows are keyed by entry id, so ids must be unique within results, because LazyColumn rejects
    // duplicate keys. A tap hides the keyboard before navigating. An entry of type "doc" opens the
    // viewer with its id alone, and every other type passes both type and id to the edit route.
    items(results, key = { it.id }) { e ->
        EntryCard(e, onClick = {
            keyboardController?.hide()
            if (e.type == "doc") onView(e.id) else onEditEntry(e.type, e.id)
        })
    }
}
