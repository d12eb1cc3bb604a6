/*
 * Renders one row of a lazy profile list. It maps the row index to a member id, reads that
 * member's profile from the profiles state and shows it in a ProfileCard. The card's edit and
 * remove actions are remembered, so recompositions reuse them. The actions receive editTarget and
 * removeTarget to act on.
 */
package com.bradelor.app.ui.modules

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.bradelor.app.data.model.HealthProfile

internal class ProfileListItemContent(
    private val items: List<String>,
    private val profiles: State<Map<String, HealthProfile>>,
    private val editTarget: MutableState<HealthProfile?>,
    private val removeTarget: MutableState<String?>,
    private val selectedMember: MutableState<String>
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val memberId = items[index]
        // Members without a saved profile get an empty one.
        val profile = profiles.value[memberId] ?: HealthProfile(memberId)
        // The key is the State object itself, not its value, so an updated profile reuses the same
        // action.
        val onEdit = remember(profiles, memberId) {
            EditProfileAction(member = memberId, profiles = profiles, editTarget = editTarget)
        }
        val onRemove = remember(memberId) {
            RemoveMemberAction(member = memberId, removeTarget = removeTarget)
        }
        // joinedHint is true for every selection except the exact string "All". Reading
        // selectedMember.value here makes the row recompose when the selection changes.
        ProfileCard(
            profile = profile,
            onEdit = onEdit,
            onRemove = onRemove,
            joinedHint = selectedMember.value != "All"
        )
    }
}
