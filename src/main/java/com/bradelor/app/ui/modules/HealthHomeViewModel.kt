package com.bradelor.app.ui.modules

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bradelor.app.data.model.Entry
import com.bradelor.app.data.model.HealthProfile
import com.bradelor.app.data.repository.HomeRepository
import com.bradelor.app.util.Resource
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Entry-page holder for the health module: the family-member list, every
 * member's profile, and the health entries sorted by visit date (newest first).
 * Manages members and profiles plus visit listing/deletion.
 */
class HealthHomeViewModel : ViewModel() {
    private val repo = HomeRepository()

    private val _members = MutableStateFlow<List<String>>(emptyList())
    val members: StateFlow<List<String>> = _members

    private val _profiles = MutableStateFlow<Map<String, HealthProfile>>(emptyMap())
    val profiles: StateFlow<Map<String, HealthProfile>> = _profiles

    private val _visits = MutableStateFlow<List<Entry>>(emptyList())
    val visits: StateFlow<List<Entry>> = _visits

    /**
     * Starts true so the page shows loading until the first refresh finishes.
     */
    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message

    // The visit-list collector; a later refresh cancels it before starting its own.
    private var visitsJob: Job? = null

    fun refresh() {
        viewModelScope.launch {
            _loading.value = true
            val m = repo.healthMembers()
            _members.value = m
            // One profile lookup per member name, and repeated names collapse into a single map
            // key.
            _profiles.value = m.associateWith { repo.healthProfile(it) }
            _loading.value = false
        }
        // The collector stays suspended until the next refresh or until viewModelScope is
        // cancelled, so it gets its own coroutine and does not hold up the member load or the
        // loading flag.
        visitsJob?.cancel()
        visitsJob = viewModelScope.launch {
            // Dates compare as plain strings, so newest-first holds only when every entry uses one
            // sortable format.
            repo.allEntriesFlow("health").collect { list ->
                _visits.value = list.sortedByDescending { visitDateOf(it) }
            }
        }
    }

    fun saveProfile(p: HealthProfile) {
        viewModelScope.launch {
            val r = repo.saveHealthProfile(p)
            if (r is Resource.Error) _message.value = r.message
            // Reloads even after an error, so members and profiles show what the repository holds.
            refreshMembersOnly()
        }
    }

    fun addMember(name: String, age: String = "", gender: String = "", idCard: String = "") {
        viewModelScope.launch {
            val r = repo.addHealthMember(name, age, gender, idCard)
            if (r is Resource.Error) _message.value = r.message
            refreshMembersOnly()
        }
    }

    fun removeMember(name: String) {
        viewModelScope.launch { repo.removeHealthMember(name); refreshMembersOnly() }
    }

    fun deleteVisit(id: String) {
        viewModelScope.launch {
            // _visits is not edited here; it changes only through the collector started in
            // refresh.
            val r = repo.deleteVisitEntry(id)
            if (r is Resource.Error) _message.value = r.message
        }
    }

    /**
     * Leaves loading and the visit list untouched.
     */
    fun refreshMembersOnly() {
        viewModelScope.launch {
            val m = repo.healthMembers()
            _members.value = m
            _profiles.value = m.associateWith { repo.healthProfile(it) }
        }
    }

    fun say(msg: String) { _message.value = msg }
    fun clearMessage() { _message.value = null }

    companion object {
        /** Visit date, else record date, else creation time; blank values are skipped. */
        fun visitDateOf(e: Entry): String =
            (e.metadata?.get("visitDate") as? String)?.takeIf { it.isNotBlank() }
                ?: (e.metadata?.get("recordDate") as? String)?.takeIf { it.isNotBlank() }
                ?: (e.createdAt ?: "")
    }
}
