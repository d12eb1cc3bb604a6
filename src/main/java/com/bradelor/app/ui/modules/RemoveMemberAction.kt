/*
 * Marks a member as pending removal by writing it into removeTarget when invoked; nothing is
 * deleted here.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

internal class RemoveMemberAction(
    private val member: String,
    private val removeTarget: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        removeTarget.value = member
    }
}
