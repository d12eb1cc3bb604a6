/*
 * Adds one lazy-list item holding an empty-member card, whose click hands all five add-member
 * state holders to openAddMember.
 */
package com.bradelor.app.ui.modules

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

internal fun LazyListScope.emptyMemberItem(
    showAddMember: MutableState<Boolean>,
    newMember: MutableState<String>,
    newAge: MutableState<String>,
    newGender: MutableState<String>,
    newIdCard: MutableState<String>,
) {
    item {
        EmptyMemberCard { openAddMember(showAddMember, newMember, newAge, newGender, newIdCard) }
    }
}
