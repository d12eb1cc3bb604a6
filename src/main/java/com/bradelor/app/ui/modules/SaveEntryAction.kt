/*
 * Validates the entry form's states and submits a save when invoked. Vault entries need a name and
 * a non-null key, then their fields and password history are encrypted and handed to vm.saveVault.
 * Other types get a title, parsed tags and a metadata map keyed by type, then go to vm.update when
 * editing or to one of two create calls chosen by whether attachments exist. Each failed check
 * reports through vm.fail and stops.
 */
package com.bradelor.app.ui.modules

import com.bradelor.app.data.model.Attachment
import com.bradelor.app.data.vault.PassHistoryItem
import com.bradelor.app.data.vault.VaultCrypto
import com.bradelor.app.data.vault.VaultKeyHolder
import com.bradelor.app.data.vault.VaultPayload

internal class SaveEntryAction(
    private val type: String,
    private val vm: CreateEntryViewModel,
    private val folderId: String?,
    private val isEdit: Boolean,
    private val vName: androidx.compose.runtime.MutableState<String>,
    private val vPass: androidx.compose.runtime.MutableState<String>,
    private val vPassOriginal: androidx.compose.runtime.MutableState<String>,
    private val vHistory: androidx.compose.runtime.MutableState<List<PassHistoryItem>>,
    private val vUrl: androidx.compose.runtime.MutableState<String>,
    private val vUser: androidx.compose.runtime.MutableState<String>,
    private val vNote: androidx.compose.runtime.MutableState<String>,
    private val content: androidx.compose.runtime.MutableState<String>,
    private val title: androidx.compose.runtime.MutableState<String>,
    private val tagsText: androidx.compose.runtime.MutableState<String>,
    private val location: androidx.compose.runtime.MutableState<String>,
    private val condition: androidx.compose.runtime.MutableState<String>,
    private val locationPhotos: androidx.compose.runtime.State<List<Attachment>>,
    private val member: androidx.compose.runtime.MutableState<String>,
    private val visitDate: androidx.compose.runtime.MutableState<String>,
    private val source: androidx.compose.runtime.MutableState<String>,
    private val attachments: androidx.compose.runtime.State<List<Attachment>>
) : () -> Unit {
    override fun invoke() {
        // The vault branch returns on every path, so nothing below runs for vault entries.
        if (type == "vault") {
                if (vName.value.isBlank()) { vm.fail("请填写名称"); return }
                // A null key means the payload cannot be encrypted, so the save stops with a
                // failure instead.
                val key = VaultKeyHolder.encKeyOrNull()
                if (key == null) { vm.fail("密码本已锁定，请重新解锁后再保存"); return }
                // One timestamp string serves both the new history item and updatedAt, so the two
                // match.
                val nowStr = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.CHINA).format(java.util.Date())
                // 密码有变化时把旧密码记入历史，最多保留 20 条
                val history = vHistory.value.let { h ->
                    if (vPass.value != vPassOriginal.value && vPassOriginal.value.isNotBlank()) {
                        (h + PassHistoryItem(vPassOriginal.value, nowStr)).takeLast(20)
                    } else h
                }
                // pass is not trimmed, so leading or trailing spaces in a password survive, unlike
                // the other fields.
                val payload = VaultPayload(
                    name = vName.value.trim(),
                    url = vUrl.value.trim(),
                    user = vUser.value.trim(),
                    pass = vPass.value,
                    note = vNote.value.trim(),
                    history = history,
                    updatedAt = nowStr,
                )
                // The payload is serialized to JSON and encrypted before it leaves this class;
                // folderId may be null.
                vm.saveVault(VaultCrypto.encrypt(key, vaultPayloadToJson(payload)), folderId)
                return
            }
            // 日记没写内容则不保存，给出提示
            if (type == "diary" && content.value.isBlank()) { vm.fail("请先写点内容再保存"); return }
            // Example: a diary with a blank title gets diaryDateLabel(); other types keep the
            // title as typed, even when blank.
            val finalTitle = when {
                type == "diary" && title.value.isBlank() -> diaryDateLabel()
                else -> title.value
            }
            // Splits on ASCII and full-width commas; e.g. " #a, b，a,, " yields [a, b] after
            // trimming, removing one leading #, dropping blanks and deduplicating.
            val tags = tagsText.value.split(',', '，')
                .map { it.trim().removePrefix("#") }
                .filter { it.isNotEmpty() }.distinct()
            // Types other than item and health get only attachments and tags, and either key is
            // omitted when its list is empty.
            val metadata: Map<String, Any> = buildMap<String, Any> {
                when (type) {
                    "item" -> {
                        if (content.value.isNotBlank()) put("content", content.value)
                        // location and condition are written even when blank, unlike content.
                        put("location", location.value)
                        put("condition", condition.value)
                        // 编辑时即使为空也写入 locationPhotos
                        if (isEdit || locationPhotos.value.isNotEmpty()) {
                            put("locationPhotos", locationPhotos.value.map { a -> a.toMetadataMap() })
                        }
                    }
                    "health" -> {
                        if (content.value.isNotBlank()) put("content", content.value)
                        // Health fields are trimmed, and the four record keys are always written
                        // as empty strings.
                        put("member", member.value.trim())
                        put("visitDate", visitDate.value.trim())
                        put("source", source.value.trim())
                        put("recordType", "")
                        put("recordDate", "")
                        put("department", "")
                        put("nextVisitDate", "")
                    }
                }
                if (attachments.value.isNotEmpty()) {
                    put("attachments", attachments.value.map { a -> a.toMetadataMap() })
                }
                // update and createWithAttachments also receive tags separately, but createMeta
                // gets them only inside metadata.
                if (tags.isNotEmpty()) put("tags", tags)
            }
            // Blank content is passed as null in all three calls.
            if (isEdit) {
                // 编辑：更新标题/内容/metadata/标签
                vm.update(finalTitle, content.value.ifBlank { null }, metadata, tags)
            } else {
                if (attachments.value.isNotEmpty()) {
                    // 有本地附件→连同附件一起创建
                    vm.createWithAttachments(finalTitle, tags, content.value.ifBlank { null }, metadata)
                } else {
                    // 无附件→直接建立条目
                    vm.createMeta(finalTitle, content.value.ifBlank { null }, metadata)
                }
            }
    }
}
