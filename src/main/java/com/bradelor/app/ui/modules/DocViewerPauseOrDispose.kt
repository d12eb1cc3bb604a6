/*
 * The pause-or-dispose result for a lifecycle resume/pause effect. It holds the effect scope but
 * does nothing when paused or disposed.
 */
package com.bradelor.app.ui.modules

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

class DocViewerPauseOrDispose(
    private val scope: LifecycleResumePauseEffectScope
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {
        // Nothing to release on pause or dispose.
    }
}
