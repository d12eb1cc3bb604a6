/*
 * Loads one entry by id, shows its attachments as tabs, and keeps the active tab's file path and
 * readable text in state flows for the UI. load fetches the entry, resets to tab 0 and opens the
 * first attachment; select opens another tab through the same openAttachment step. openAttachment
 * gets a local copy from the repository and reads text off the main thread. The edit methods send
 * changes to the repository and publish either the returned entry or an error in message, while
 * busy marks long work.
 */
package com.bradelor.app.ui.modules

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bradelor.app.data.model.Attachment
import com.bradelor.app.data.model.Entry
import com.bradelor.app.data.repository.HomeRepository
import com.bradelor.app.util.DocPreview
import com.bradelor.app.util.Resource
import com.bradelor.app.util.extensionOf
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 单条 entry 的文档阅读器 VM。
 *
 * 多附件按「一文件一 Tab」的方式：点 Tab 切换来源并即时预览。
 *
 *  - `HomeRepository.ensureLocalAttachment`  → 取得附件的本地可读路径（也供图片预览用）
 *  - `HomeRepository.replaceEntryFile`       → 替换主文件
 *  - `DocPreview`                            → readText / writeText / extractOfficeText（阅读 + 正文编辑）
 */
class DocViewerViewModel(private val entryId: String) : ViewModel() {

    private val repo = HomeRepository()

    private val _entry = MutableStateFlow<Resource<Entry>>(Resource.Loading())
    val entry: StateFlow<Resource<Entry>> = _entry

    private val _attachments = MutableStateFlow<List<Attachment>>(emptyList())
    val attachments: StateFlow<List<Attachment>> = _attachments

    private val _activeIndex = MutableStateFlow(0)
    val activeIndex: StateFlow<Int> = _activeIndex

    /** 当前激活附件的本地路径（取不到时为附件来源）。 */
    private val _path = MutableStateFlow<String?>(null)
    val path: StateFlow<String?> = _path

    /** 当前激活文件的可读正文（文本或 Office 抽取），其他格式为 null。 */
    private val _text = MutableStateFlow<String?>(null)
    val text: StateFlow<String?> = _text

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy

    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message

    /**
     * Written only by load; select and imagePathList read it, so they do nothing or return an
     * empty list until the first load has finished.
     */
    private var current: Entry? = null

    /** The tab load started by [select]; a newer tap cancels it. */
    private var selectJob: Job? = null

    init {
        load()
    }

    fun load() {
        viewModelScope.launch {
            _busy.value = true
            // The result is published as is, so Loading and Error reach the UI too; only Success
            // yields an entry.
            val r = repo.getEntry(entryId)
            _entry.value = r
            val e = (r as? Resource.Success)?.data
            current = e
            if (e == null) {
                _attachments.value = emptyList()
                _path.value = null
                _text.value = null
            } else {
                val atts = e.attachments
                _attachments.value = atts
                // Every reload goes back to the first tab, including the reload after
                // replaceAttachment.
                _activeIndex.value = 0
                if (atts.isEmpty()) {
                    _path.value = null
                    _text.value = null
                } else {
                    openAttachment(e, atts[0])
                }
            }
            _busy.value = false
        }
    }

    /** 选中第 [index] 个 Tab 并把它的正文读出来预览。 */
    fun select(index: Int) {
        val e = current ?: return
        val atts = _attachments.value
        if (index !in atts.indices) return
        // A tap on the already active tab is ignored only once a path exists; with a null path the
        // same tab is opened again.
        if (index == _activeIndex.value && _path.value != null) return
        _activeIndex.value = index
        // Cancelling stops a slow earlier tab from overwriting path and text after a newer tab. A
        // cancelled job skips its own busy reset, but the new job sets busy and clears it again.
        selectJob?.cancel()
        selectJob = viewModelScope.launch {
            _busy.value = true
            openAttachment(e, atts[index])
            _busy.value = false
        }
    }

    /** 把 [a] 落到本地并读出可预览正文（文本 / Office 抽取）。其他格式为 null。 */
    private suspend fun openAttachment(e: Entry, a: Attachment) {
        val local = when (val r = repo.ensureLocalAttachment(e.id, a)) {
            is Resource.Success -> r.data
            is Resource.Error -> {
                // A failed image is not reported, because the image can still be shown from its
                // source.
                if (!a.isImage()) _message.value = r.message
                null
            }
            else -> null
        }
        // When no local copy exists, path holds the attachment source instead of a local file, and
        // text stays null because only local paths are read.
        _path.value = local ?: a.source
        // The kind picks the reader: TEXT reads the file directly, OFFICE extracts its text, and
        // any other kind gives null.
        _text.value = local?.let { p ->
            when (DocPreview.kindOf(p)) {
                DocPreview.Kind.TEXT -> withContext(Dispatchers.IO) { DocPreview.readText(p) }
                DocPreview.Kind.OFFICE -> withContext(Dispatchers.IO) { DocPreview.extractOfficeText(p) }
                else -> null
            }
        }
    }

    /** 当前条目所有图片附件的本地可读路径。 */
    suspend fun imagePathList(): List<String> {
        val e = current ?: return emptyList()
        // Images are fetched one after another. A failed fetch falls back to the source, and a
        // null result is dropped.
        return _attachments.value.filter { it.isImage() }.mapNotNull { a ->
            when (val r = repo.ensureLocalAttachment(e.id, a)) {
                is Resource.Success -> r.data
                else -> a.source
            }
        }
    }

    /** 保存元数据改动（标题 + 备注）。 */
    fun saveMeta(title: String, desc: String) {
        viewModelScope.launch {
            // Reads the entry at run time rather than current, so it uses the latest entry
            // returned by an edit.
            val e = (_entry.value as? Resource.Success)?.data ?: return@launch
            val r = repo.editEntry(
                e.id,
                title.ifBlank { "未命名" },
                desc,
                e.metadata ?: emptyMap(),  // 保留既有 metadata，仅更新用户字段
                e.tags,
            )
            if (r is Resource.Error) _message.value = r.message
            // Only the entry is replaced; attachments, path and text keep their old values.
            if (r is Resource.Success) _entry.value = r
        }
    }

    /**
     * 用外部所选字节整体替换当前主文件，成功后重新加载条目。
     */
    fun replaceAttachment(bytes: ByteArray, ext: String, originalName: String?) {
        // Empty bytes are rejected before any repository call.
        if (bytes.isEmpty()) { _message.value = "读取所选文件失败"; return }
        viewModelScope.launch {
            _busy.value = true
            val r = repo.replaceEntryFile(entryId, bytes, ext, originalName)
            // busy is cleared here, and load then sets it again while it refetches.
            _busy.value = false
            if (r is Resource.Error) { _message.value = r.message; return@launch }
            load()  // 替换后整体重载
        }
    }

    /** 把编辑后的正文写回当前文件（仅 DocPreview.editable 允许的格式）。 */
    fun saveBody(body: String) {
        viewModelScope.launch {
            val p = _path.value
            if (p == null) { _message.value = "找不到文件，无法保存"; return@launch }
            if (!DocPreview.editable(p)) {
                _message.value = "该格式暂不支持在 App 内改正文"
                return@launch
            }
            // The local file is written first, and text is updated only after the write succeeds.
            val ok = withContext(Dispatchers.IO) { DocPreview.writeText(p, body) }
            if (!ok) { _message.value = "写入文件失败"; return@launch }
            _text.value = body
            // 改后的文件作为条目主文件上传（与外部编辑回传同一路径）
            val e = (_entry.value as? Resource.Success)?.data ?: return@launch
            // If the entry is not loaded, the local edit stays but is never uploaded.
            val bytes = withContext(Dispatchers.IO) { File(p).readBytes() }
            // No original name is sent, and the extension is taken from the local path.
            val r = repo.replaceEntryFile(e.id, bytes, extensionOf(p), null)
            if (r is Resource.Error) _message.value = r.message
            if (r is Resource.Success) _entry.value = r
        }
    }

    /**
     * 用外部编辑过的字节替换当前条目的主文件，成功后刷新条目。
     */
    fun syncExternalBytes(bytes: ByteArray, ext: String) {
        // The entry is checked before launching, so a call with no loaded entry does nothing.
        val e = (_entry.value as? Resource.Success)?.data ?: return
        viewModelScope.launch {
            val r = repo.replaceEntryFile(e.id, bytes, ext, null)
            if (r is Resource.Error) _message.value = r.message
            if (r is Resource.Success) _entry.value = r
        }
    }

    /**
     * Lets the UI post its own message; clearMessage resets it to null so the same message is not
     * shown twice.
     */
    fun say(msg: String) { _message.value = msg }
    fun clearMessage() { _message.value = null }
}
