/*
 * Resets the master password to the form's current password text. It then clears the busy flag on
 * the main dispatcher and passes any failure message to the error callback.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState
import com.bradelor.app.data.vault.VaultKeyHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 重设主密码表单的"执行重设"挂起动作 */
internal class ResetFormResetAction(
    private val pwdState: MutableState<String>,
    private val onBusyChange: (Boolean) -> Unit,
    private val onError: (String?) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // The password state is read when the action runs, not when the object is built.
        val result = VaultKeyHolder.resetMasterPassword(pwdState.value)
        withContext(Dispatchers.Main) {
            onBusyChange(false)
            // The error callback fires only on failure, with a fixed text if the message is null.
            result.exceptionOrNull()?.let { onError(it.message ?: "重设失败") }
        }
    }
}
