/*
 * Serves as the pause-or-dispose result of a lifecycle resume/pause effect, running no cleanup
 * when the lifecycle pauses or the effect is disposed.
 */
package com.bradelor.app.ui.modules

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class OnPauseOrDisposeResult(private val scope: LifecycleResumePauseEffectScope) :
    LifecyclePauseOrDisposeEffectResult {
    // 暂停或销毁时不做清理
    override fun runPauseOrOnDisposeEffect() {
    }
}
