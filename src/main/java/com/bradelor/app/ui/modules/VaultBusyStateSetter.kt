/*
 * Wraps a Compose boolean state as a callback that the action classes use to set the busy flag.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

/** 忙状态写入委托：写入 `busy` 布尔状态 */
internal class VaultBusyStateSetter(private val busyState: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) { busyState.value = value }
}
