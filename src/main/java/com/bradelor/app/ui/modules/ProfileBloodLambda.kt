package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

/**
 * Callback that replaces the whole blood value with each string it receives.
 */
internal class ProfileBloodLambda(private val blood: MutableState<String>) : (String) -> Unit {
    override fun invoke(v: String) { blood.value = v }
}
