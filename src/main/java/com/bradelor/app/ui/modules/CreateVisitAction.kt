/*
 * Click callback that reads selectedMember at call time, not construction, and hands that member
 * to onCreateVisit.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

internal class CreateVisitAction(
    private val onCreateVisit: (String) -> Unit,
    private val selectedMember: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        onCreateVisit(selectedMember.value)
    }
}
