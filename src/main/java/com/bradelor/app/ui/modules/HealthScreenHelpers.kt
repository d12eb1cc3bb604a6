package com.bradelor.app.ui.modules

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import com.bradelor.app.data.model.Entry
import com.bradelor.app.data.model.HealthProfile
import com.bradelor.app.data.model.MedItem
import com.bradelor.app.data.repository.HomeRepository
import com.bradelor.app.util.Resource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 成员图标颜色：按档案性别区分，未填时用中性色。
internal fun memberAccent(member: String, profiles: Map<String, HealthProfile>): Color {
    val gender = profiles[member]?.gender.orEmpty()
    return when {
        gender.contains("女") -> Color(0xFFDB2777)
        gender.contains("男") -> Color(0xFF2563EB)
        else -> Color(0xFF64748B)
    }
}

internal fun setShowAddMember(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setShowExportPicker(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setRemoveTarget(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setVisitDeleteTarget(state: MutableState<Entry?>, value: Entry?) { state.value = value }
internal fun setNewMember(state: MutableState<String>, value: String) { state.value = value }
internal fun setNewAge(state: MutableState<String>, value: String) { state.value = value }
internal fun setNewGender(state: MutableState<String>, value: String) { state.value = value }
internal fun setNewIdCard(state: MutableState<String>, value: String) { state.value = value }

// 打开添加成员弹窗：清空上次输入。
internal fun openAddMember(
    show: MutableState<Boolean>,
    name: MutableState<String>,
    age: MutableState<String>,
    gender: MutableState<String>,
    idCard: MutableState<String>,
) {
    name.value = ""; age.value = ""; gender.value = ""; idCard.value = ""
    show.value = true
}

internal fun membersOf(members: State<List<String>>): List<String> = members.value

// 导出 PDF：关闭选择器，成功后打开预览，失败时提示。
internal fun exportPdf(
    scope: CoroutineScope,
    exporting: MutableState<Boolean>,
    showExportPicker: MutableState<Boolean>,
    repo: HomeRepository,
    vm: HealthHomeViewModel,
    previewPath: MutableState<String>,
    member: String,
) {
    setShowExportPicker(showExportPicker, false)
    exporting.value = true
    scope.launch {
        when (val r = repo.exportHealthPdf(member)) {
            is Resource.Success -> previewPath.value = r.data.absolutePath
            is Resource.Error -> vm.say(r.message)
            else -> Unit
        }
        exporting.value = false
    }
}

internal fun exportButtonLabel(exporting: MutableState<Boolean>): @Composable RowScope.() -> Unit =
    { exportPdfButtonContent(exporting) }

// 从第 index 条药品移除一张照片；文件在保存档案时才删除。
internal fun removePhoto(
    removedPhotos: SnapshotStateList<String>,
    medItems: MutableState<List<MedItem>>,
    index: Int,
    path: String,
) {
    removedPhotos.add(path)
    medItems.value = medItems.value.mapIndexed { i, m -> if (i == index) m.copy(photos = m.photos - path) else m }
}
