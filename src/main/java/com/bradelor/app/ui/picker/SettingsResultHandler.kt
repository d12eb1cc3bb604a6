package com.bradelor.app.ui.picker

import androidx.activity.result.ActivityResult

/**
 * Accepts every result code and data alike; nothing changes on return.
 */
internal object SettingsResultHandler : (ActivityResult) -> Unit {
    override fun invoke(result: ActivityResult) {
        // The result itself is ignored
    }
}
