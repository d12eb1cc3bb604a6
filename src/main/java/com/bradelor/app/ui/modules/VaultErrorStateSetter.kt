/*
 * Wraps a nullable string state as a callback; passing null clears the shown error.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState

/** 错误状态写入委托：写入 `error` 字符串状态 */
internal class VaultErrorStateSetter(private val errorState: MutableState<String?>) : (String?) -> Unit {
    override fun invoke(value: String?) { errorState.value = value }
}
