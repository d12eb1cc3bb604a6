/*
 * Unlocks the vault with the form's current password, then on the main dispatcher clears the busy
 * flag and reports a failure, if any, to the form.
 */
package com.bradelor.app.ui.modules

import androidx.compose.runtime.MutableState
import com.bradelor.app.data.vault.VaultKeyHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 锁定态的"解锁"挂起动作 */
internal class LockedFormUnlockAction(
    private val pwdState: MutableState<String>,
    private val onBusy: (Boolean) -> Unit,
    private val onError: (String?) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // The password state is read at call time, so the text typed last is used.
        val result = VaultKeyHolder.unlockWithPassword(pwdState.value)
        withContext(Dispatchers.Main) {
            onBusy(false)
            // A failure with a null message shows a fixed fallback text. A success leaves the
            // error state unchanged.
            result.exceptionOrNull()?.let { onError(it.message ?: "解锁失败") }
        }
    }
}
