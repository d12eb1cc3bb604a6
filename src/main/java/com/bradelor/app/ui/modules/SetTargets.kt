/*
 * A callback that replaces the selected share targets with the given set.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

internal class SetTargets(
    private val targets: MutableState<Set<String>>,
) : (Set<String>) -> Unit {
    override fun invoke(value: Set<String>) {
        targets.value = value
    }
}
