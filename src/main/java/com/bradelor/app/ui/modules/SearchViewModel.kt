package com.bradelor.app.ui.modules

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bradelor.app.data.model.Entry
import com.bradelor.app.data.repository.HomeRepository
import com.bradelor.app.util.Resource
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/** Universal search across categories. */
@OptIn(ExperimentalCoroutinesApi::class, FlowPreview::class)
class SearchViewModel : ViewModel() {
    private val repo = HomeRepository()
    val query = MutableStateFlow("")
    /** Active tab: "all" or a category type. */
    val tab = MutableStateFlow("all")

    /**
     * Null means no search has produced results yet.
     */
    private val _results = MutableStateFlow<Resource<List<Entry>>?>(null)
    val results: StateFlow<Resource<List<Entry>>?> = _results

    /** The forced search from [runNow], cancelled when the query or tab changes or another one starts. */
    private var nowJob: Job? = null

    init {
        // Only the query is debounced, so tab changes search at once. flatMapLatest cancels the
        // previous search on each new pair. A blank query emits nothing, so the last results stay
        // in place.
        combine(query.debounce(350), tab) { q, t -> q to t }
            .flatMapLatest { (q, t) ->
                if (q.isBlank()) emptyFlow()
                else repo.searchAll(q, t).map { Resource.Success(it) }
            }
            .onEach { _results.value = it }
            .launchIn(viewModelScope)
    }

    fun onQueryChanged(q: String) { nowJob?.cancel(); query.value = q }

    fun onSearchAction() = runNow()

    fun setTab(t: String) { if (tab.value != t) { nowJob?.cancel(); tab.value = t } }

    /** Seed the active tab from a category type. Only when there's no active query. */
    fun seedTab(type: String) {
        val safe = when (type) {
            // Photo and video map to the "all" tab.
            "photo", "video" -> "all"
            "health", "item", "diary", "doc" -> type
            else -> "all"
        }
        // While a query is active, the tab is left unchanged.
        if (query.value.isBlank()) tab.value = safe
    }

    /** Force an immediate search with the current query+tab. */
    fun runNow() {
        val q = query.value; val t = tab.value
        if (q.isBlank()) return
        nowJob?.cancel()
        nowJob = viewModelScope.launch {
            // Skips the debounce. This collection runs outside the combined pipeline, so it is
            // cancelled by hand when the query or tab changes.
            repo.searchAll(q, t).collect { _results.value = Resource.Success(it) }
        }
    }
}
