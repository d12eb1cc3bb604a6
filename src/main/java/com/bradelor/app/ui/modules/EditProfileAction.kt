package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.bradelor.app.data.model.HealthProfile

internal class EditProfileAction(
    private val member: String,
    private val profiles: State<Map<String, HealthProfile>>,
    private val editTarget: MutableState<HealthProfile?>,
) : () -> Unit {
    override fun invoke() {
        // A member with no saved profile gets a new HealthProfile(member), so this never sets null.
        editTarget.value = profiles.value[member] ?: HealthProfile(member)
    }
}
