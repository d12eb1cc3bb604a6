/*
 * Supplies the result that a resume/pause lifecycle effect returns; its pause-or-dispose step runs
 * no cleanup.
 */
package com.bradelor.app.ui.modules

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class PauseOrDisposeResult(
	private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
    }
}
