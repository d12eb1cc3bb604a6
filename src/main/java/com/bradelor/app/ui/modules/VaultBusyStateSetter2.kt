package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

/** 忙状态写入委托：写入 `busy` 布尔状态（第 2 处实例） */
internal class VaultBusyStateSetter2(private val busyState: MutableState<Boolean>) : (Boolean) -> Unit {
    /**
     * Lets a plain (Boolean) -> Unit callback write Compose state, recomposing its readers.
     */
    override fun invoke(value: Boolean) { busyState.value = value }
}
