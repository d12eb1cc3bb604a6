package com.bradelor.app.data.repository

import com.bradelor.app.data.AppModules
import com.bradelor.app.data.local.LocalFiles
import com.bradelor.app.data.model.DeleteEntriesRequest
import com.bradelor.app.data.model.Entry
import com.bradelor.app.util.Resource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * 首页与健康成员仓库。
 */
class HomeRepository : BradeLorRepository() {

    /** 健康成员：加入成员并更新档案（仅本机）。 */
    suspend fun addHealthMember(name: String, age: String, gender: String, idCard: String): Resource<Unit> =
        withContext(Dispatchers.IO) {
            val n = name.trim()
            if (n.isBlank()) return@withContext Resource.Error("成员名称不能为空")
            val members = AppModules.settings.healthMembers()
            // The name is appended only when absent, so the member list holds no duplicates.
            if (n !in members) AppModules.settings.setHealthMembers(members + n)
            val a = age.trim(); val g = gender.trim(); val id = idCard.trim().uppercase()
            if (a.isNotEmpty() || g.isNotEmpty() || id.isNotEmpty()) {
                val cur = AppModules.settings.healthProfile(n)
                // Once any field is given, all three are overwritten, so a blank age or gender
                // clears the stored value.
                val merged = cur.copy(age = a, gender = g, idCard = id)
                // 仅在内容有变化时写入并刷新更新时间
                if (merged != cur) AppModules.settings.setHealthProfile(merged.copy(updatedAt = now().take(16)))
            }
            Resource.Success(Unit)
        }

    /** 条目流映射为 Entry 列表。 */
    fun allEntriesFlow(): Flow<List<Entry>> =
        AppModules.db.entryDao().all().map { list -> list.map { r -> toEntry(r) } }

    /** 按 id 批量删除本机与云端条目，并清理本地文件与附件。 */
    suspend fun batchDeleteEntries(ids: List<String>): Resource<Unit> = withContext(Dispatchers.IO) {
        if (ids.isEmpty()) return@withContext Resource.Success(Unit)
        val dao = AppModules.db.entryDao()
        // Remote ids are read before any local row is removed. Unknown ids and entries without a
        // remoteId are skipped, so purely local deletes need no network.
        val remoteIds = ids.mapNotNull { dao.getEntry(it)?.remoteId }
        if (remoteIds.isNotEmpty()) {
            requireOnlineForDelete()?.let { return@withContext it }
            when (val r = safe { api.deleteEntries(DeleteEntriesRequest(remoteIds)) }) {
                is Resource.Error -> return@withContext deleteFailed("删除失败：${r.message}")
                else -> Unit
            }
        }
        // Files are removed only after the remote delete succeeded, and rows are read again before
        // deleteEntries drops them.
        ids.forEach { id -> dao.getEntry(id)?.let { e -> e.localPath?.let { LocalFiles.delete(it) }; deleteAttachmentFiles(e) } }
        dao.deleteEntries(ids)
        Resource.Success(Unit)
    }

    /** 批量打标：给若干条目追加标签（去重）。 */
    suspend fun batchTag(ids: Set<String>, addTags: List<String>): Resource<Unit> = withContext(Dispatchers.IO) {
        try {
            val dao = AppModules.db.entryDao()
            ids.forEach { id ->
                dao.getEntry(id)?.let { e ->
                    val cur = toEntry(e); val merged = (cur.tags + addTags).distinct()
                    editEntry(id, e.title, e.content, emptyMap(), merged)
                }
            }
            Resource.Success(Unit)
        } catch (e: Exception) { Resource.Error(e.localizedMessage ?: "批量打标失败") }
    }
}
