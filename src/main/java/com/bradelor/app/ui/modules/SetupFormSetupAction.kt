/*
 * Sets up the vault with the password in the form. The busy flag is cleared on the main dispatcher
 * whatever the outcome.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState
import com.bradelor.app.data.vault.VaultKeyHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 设置表单的"设置主密码"挂起动作 */
internal class SetupFormSetupAction(
    private val pwdState: MutableState<String>,
    private val onBusyChange: (Boolean) -> Unit,
    private val onError: (String?) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // The password state is read at invocation, so later edits to the field are picked up.
        val result = VaultKeyHolder.setup(pwdState.value)
        withContext(Dispatchers.Main) {
            onBusyChange(false)
            // An exception with a null message falls back to a fixed text. A success does not
            // clear any earlier error.
            result.exceptionOrNull()?.let { onError(it.message ?: "设置失败") }
        }
    }
}
