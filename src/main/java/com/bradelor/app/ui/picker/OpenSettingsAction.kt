/*
 * Opens the system settings screen for all-files access, using an intent built from this app's
 * package name.
 */
package com.bradelor.app.ui.picker

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import com.bradelor.app.util.allFilesAccessIntent

internal class OpenSettingsAction(
    private val settingsLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val ctx: Context
) : () -> Unit {
    override fun invoke() {
        // The result is delivered to whatever callback the launcher was registered with, not to
        // this class.
        settingsLauncher.launch(allFilesAccessIntent(ctx.packageName))
    }
}
