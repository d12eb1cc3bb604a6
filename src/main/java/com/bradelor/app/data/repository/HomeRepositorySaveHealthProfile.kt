/*
 * Stores a health profile in settings with a fresh update time and adds its member to the member
 * list if missing.
 */
package com.bradelor.app.data.repository

import com.bradelor.app.data.AppModules
import com.bradelor.app.data.model.HealthProfile
import com.bradelor.app.util.Resource

internal fun HomeRepository.saveHealthProfileBody(p: HealthProfile): Resource<Unit> {
    // A blank member is rejected before anything is written.
    if (p.member.isBlank()) return Resource.Error("成员名称不能为空")
    // Only the first 16 characters of now() are kept.
    AppModules.settings.setHealthProfile(p.copy(updatedAt = now().take(16)))
    val list = AppModules.settings.healthMembers()
    if (p.member !in list) AppModules.settings.setHealthMembers(list + p.member)
    return Resource.Success(Unit)
}
