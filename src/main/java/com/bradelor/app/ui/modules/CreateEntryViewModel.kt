package com.bradelor.app.ui.modules

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bradelor.app.data.model.Attachment
import com.bradelor.app.data.model.Entry
import com.bradelor.app.data.remote.ApiClient
import com.bradelor.app.data.repository.HomeRepository
import com.bradelor.app.util.Resource
import com.bradelor.app.util.stripExtension
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/** Collects the per-module fields and creates or edits an [Entry]. */
class CreateEntryViewModel(
    private val type: String,
    private val folderId: String?,
    private val editId: String? = null,
) : ViewModel() {
    private val repo = HomeRepository()
    private val _state = MutableStateFlow<Resource<Unit>?>(null)
    val state: StateFlow<Resource<Unit>?> = _state
    /** Existing entry being edited (null for a new entry). */
    private val _existing = MutableStateFlow<Entry?>(null)
    val existing: StateFlow<Entry?> = _existing
    /** Health-module members. */
    private val _members = MutableStateFlow<List<String>>(emptyList())
    val members: StateFlow<List<String>> = _members

    // File/photo modules. Each pick is staged immediately and shown as a tile;
    // [removeAttachment] unstages it and marks its cloud copy for removal.
    /** Picked attachments, shown as tiles. */
    private val _attachments = MutableStateFlow<List<Attachment>>(emptyList())
    val attachments: StateFlow<List<Attachment>> = _attachments
    /** Picked location photos, shown as tiles. */
    private val _locationPhotos = MutableStateFlow<List<Attachment>>(emptyList())
    val locationPhotos: StateFlow<List<Attachment>> = _locationPhotos
    // Cloud copies of items removed in this edit — dropped on save.
    private val _removed = MutableStateFlow<List<Attachment>>(emptyList())
    private val _locRemoved = MutableStateFlow<List<Attachment>>(emptyList())
    /** Draft id used for staging picked files; the edited entry's id when editing. */
    private val draftId: String = editId ?: UUID.randomUUID().toString()
    /** New doc/item/vault entries must live under a folder. */
    private val requiresFolder =
        (type == "doc" || type == "item" || type == "vault") && editId == null

    init {
        if (editId != null) {
            viewModelScope.launch {
                // Loading results are ignored, so the fields stay empty until Success arrives.
                when (val r = repo.getEntry(editId)) {
                    is Resource.Success -> {
                        _existing.value = r.data
                        _attachments.value = r.data.attachments
                        _locationPhotos.value = r.data.locationPhotos
                    }
                    is Resource.Error -> _state.value = Resource.Error(r.message)
                    else -> {}
                }
            }
        }
        if (type == "health") {
            viewModelScope.launch {
                _members.value = repo.healthMembers()
            }
        }
    }

    /** Replace the attachment list. */
    fun setAttachments(list: List<Attachment>) {
        _attachments.value = list
    }

    /** Stage the picked [uris] (file modules) and append them as tiles. */
    fun addAttachments(uris: List<Uri>) {
        if (uris.isEmpty()) return
        viewModelScope.launch {
            // A non-empty result clears any earlier error even if only some of the uris were
            // staged, so partial failures go unreported.
            val (staged, fail) = repo.stageAttachments(draftId, type, _attachments.value.size, uris)
            if (staged.isEmpty()) {
                _state.value = Resource.Error(if (fail == null) "读取所选文件失败" else "读取所选文件失败：$fail")
                return@launch
            }
            _state.value = null
            _attachments.value = _attachments.value + staged
        }
    }

    /** Remove a tile, drop its local file, and mark the cloud copy for removal. */
    fun removeAttachment(target: Attachment) {
        _attachments.value = _attachments.value.filterNot { it.sameAttachment(target) }
        // The local copy is deleted right away, not on save, so leaving without saving cannot
        // bring the file back.
        target.local?.takeIf { it.isNotBlank() }?.let(repo::deleteAttachment)
        // Only an edited entry's items that already have a cloud path are queued. Picks made
        // during creation only lose their local file.
        if (editId != null && !target.path.isNullOrBlank()) _removed.value = _removed.value + target
    }

    /** Replace the location-photo list. */
    fun setLocationPhotos(list: List<Attachment>) {
        _locationPhotos.value = list
    }

    /** Stage the picked [uris] as location photos and append them as tiles. */
    fun addLocationPhotos(uris: List<Uri>) {
        if (uris.isEmpty()) return
        viewModelScope.launch {
            val (staged, fail) = repo.stageLocationPhotos(draftId, type, _locationPhotos.value.size, uris)
            if (staged.isEmpty()) {
                _state.value = Resource.Error(if (fail == null) "读取所选文件失败" else "读取所选文件失败：$fail")
                return@launch
            }
            _state.value = null
            _locationPhotos.value = _locationPhotos.value + staged
        }
    }

    fun removeLocationPhoto(target: Attachment) {
        _locationPhotos.value = _locationPhotos.value.filterNot { it.sameAttachment(target) }
        target.local?.takeIf { it.isNotBlank() }?.let(repo::deleteAttachment)
        if (editId != null && !target.path.isNullOrBlank()) _locRemoved.value = _locRemoved.value + target
    }

    /** Create or edit a vault entry holding [blob] under [folderId]. */
    fun saveVault(blob: String, folderId: String?) {
        // This checks the folderId parameter, which shadows the constructor property.
        if (requiresFolder && folderId == null) {
            _state.value = Resource.Error("请先选择目录再添加，不能存入「未归档」")
            return
        }
        _state.value = Resource.Loading()
        viewModelScope.launch {
            val result = if (editId == null) repo.createVaultEntry(blob, folderId)
                else repo.editVaultEntry(editId, blob, folderId)
            _state.value = when (result) {
                is Resource.Success -> Resource.Success(Unit)
                else -> Resource.Error((result as Resource.Error<Entry>).message)
            }
        }
    }

    /** Create a metadata-only entry (no file). */
    fun createMeta(title: String, content: String?, metadata: Map<String, Any>) {
        if (requiresFolder && folderId == null) {
            _state.value = Resource.Error("请先选择目录再添加，不能存入「未归档」")
            return
        }
        _state.value = Resource.Loading()
        viewModelScope.launch {
            val result = repo.createMetaEntry(type, title, content, metadata, folderId)
            _state.value = when (result) {
                is Resource.Success -> Resource.Success(Unit)
                else -> Resource.Error((result as Resource.Error<Entry>).message)
            }
        }
    }

    /** Create with the tile-based attachments. */
    fun createWithAttachments(title: String, tags: List<String>, content: String?, metadata: Map<String, Any>) {
        if (requiresFolder && folderId == null) {
            _state.value = Resource.Error("请先选择目录再添加，不能存入「未归档」")
            return
        }
        _state.value = Resource.Loading()
        viewModelScope.launch {
            // Snapshots the tiles at launch; picks that finish staging after this are not sent
            // with this create.
            val atts = _attachments.value
            val meta = metadata.toMutableMap()
            if (tags.isNotEmpty()) meta["tags"] = tags
            // Empty title → use the first file's name (sans extension).
            val name = title.ifBlank { atts.firstOrNull()?.name?.stripExtension() ?: "未命名" }
            val result = repo.createFilesEntry(type, name, folderId, atts, content, meta, draftId)
            // Sync runs only after a successful create with a session. Its failures are swallowed
            // and the state still becomes Success.
            if (result is Resource.Success && ApiClient.hasSession()) {
                runCatching { repo.syncAttachments(result.data.id) }
                runCatching { repo.syncLocationPhotos(result.data.id) }
            }
            _state.value = when (result) {
                is Resource.Success -> Resource.Success(Unit)
                else -> Resource.Error((result as Resource.Error<Entry>).message)
            }
        }
    }

    fun update(title: String, content: String?, metadata: Map<String, Any>, tags: List<String>) {
        _state.value = Resource.Loading()
        viewModelScope.launch {
            // Apply pending tile removals to cloud copies first.
            // Failed removals stay queued, so the next save retries them. Done ones stay applied
            // if editEntry then errors.
            _removed.value = _removed.value.filter { runCatching { repo.removeAttachment(editId!!, it) }.isFailure }
            _locRemoved.value = _locRemoved.value.filter { runCatching { repo.removeLocationPhoto(editId!!, it) }.isFailure }
            when (val r = repo.editEntry(editId!!, title, content, metadata, tags)) {
                is Resource.Error -> { _state.value = Resource.Error(r.message); return@launch }
                else -> {}
            }
            // Best-effort sync of staged items when signed in.
            if (ApiClient.hasSession()) {
                runCatching { repo.syncAttachments(editId) }
                runCatching { repo.syncLocationPhotos(editId) }
            }
            _state.value = if (_removed.value.isEmpty() && _locRemoved.value.isEmpty()) Resource.Success(Unit)
                else Resource.Error("已保存，但云端附件删除失败，请重试")
        }
    }

    /** Delete this item (used by edit mode). [onDone] fires on success. */
    fun delete(onDone: () -> Unit) {
        // This is a no-op for a new entry, which has no id yet.
        val id = editId ?: return
        viewModelScope.launch {
            // Health entries are deleted as visits.
            val r = if (type == "health") repo.deleteVisitEntry(id) else repo.deleteEntry(id)
            // onDone is skipped on error; the error is shown through state instead.
            if (r is Resource.Error) _state.value = Resource.Error(r.message) else onDone()
        }
    }

    fun fail(message: String) { _state.value = Resource.Error(message) }
}
