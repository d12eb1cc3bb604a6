/*
 * Commits the profile editor. It first asks the repository to delete every photo queued in
 * removedPhotos. It then builds a copy of the original profile with the cleaned-up editor fields
 * and passes that copy to onSave. RemoveMedItemAction adds photos to this queue, so their files
 * are deleted only once the user saves.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.bradelor.app.data.model.HealthProfile
import com.bradelor.app.data.model.MedItem
import com.bradelor.app.data.repository.HomeRepository

// 保存：先删除编辑中移除的附件（失败忽略），再把各输入整理后写回档案
class ProfileEditorSaveAction(
    private val removedPhotos: SnapshotStateList<String>,
    private val onSave: (HealthProfile) -> Unit,
    private val profile: HealthProfile,
    private val repo: HomeRepository,
    private val ageState: MutableState<String>,
    private val genderState: MutableState<String>,
    private val idCardState: MutableState<String>,
    private val medItemsState: MutableState<List<MedItem>>,
    private val chronicState: MutableState<String>,
    private val cautionsState: MutableState<String>,
    private val allergiesState: MutableState<String>,
    private val bloodState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
            // runCatching absorbs each failure, so one failed delete does not stop the other
            // deletes or block the save.
            removedPhotos.forEach { runCatching { repo.deleteAttachment(it) } }
            // Example: chronic text " diabetes \n\n asthma " becomes ["diabetes", "asthma"], and "
            // ab12 " becomes "AB12". Medication entries whose isBlank is true are dropped. Profile
            // fields not listed here keep their original values.
            onSave(
                profile.copy(
                    age = ageState.value.trim(),
                    gender = genderState.value.trim(),
                    idCard = idCardState.value.trim().uppercase(),
                    meds = medItemsState.value.filter { !it.isBlank },
                    chronic = chronicState.value.lines().map { it.trim() }.filter { it.isNotEmpty() },
                    cautions = cautionsState.value.lines().map { it.trim() }.filter { it.isNotEmpty() },
                    allergies = allergiesState.value.lines().map { it.trim() }.filter { it.isNotEmpty() },
                    bloodType = bloodState.value.trim()
                )
            )
        }
}
