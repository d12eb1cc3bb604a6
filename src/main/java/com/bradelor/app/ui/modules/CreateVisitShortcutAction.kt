/*
 * Behaves exactly like CreateVisitAction: each invoke passes the member selected at that moment to
 * onCreateVisit.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

internal class CreateVisitShortcutAction(
    private val onCreateVisit: (String) -> Unit,
    private val selectedMember: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        onCreateVisit(selectedMember.value)
    }
}
