package com.bradelor.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.fragment.app.FragmentActivity
import com.bradelor.app.data.AppModules
import com.bradelor.app.ui.AppNavigation
import com.bradelor.app.ui.theme.BradeLorTheme
import com.bradelor.app.util.allFilesAccessIntent
import com.bradelor.app.util.hasAllFilesAccessPermission

class MainActivity : FragmentActivity() {

    companion object {
        /** Set from bradelor:// deep links. */
        @JvmStatic @Volatile var pendingHealthMember: String? = null
        @JvmStatic @Volatile var pendingOpenReminders: Boolean = false

        /** Handles bradelor://reminders and bradelor://health/<member> deep links. */
        @JvmStatic
        fun handleReminderDeepLink(intent: Intent?) {
            intent?.data?.let { uri ->
                if (uri.scheme != "bradelor") return
                when (uri.host) {
                    "reminders" -> pendingOpenReminders = true
                    "health" -> {
                        // A missing or blank member segment leaves any earlier pending member in
                        // place.
                        val member = uri.lastPathSegment?.takeIf { it.isNotBlank() }
                        if (member != null) pendingHealthMember = member
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read once per onCreate, so the prompt stops after two dismissals. Granting access or
        // confirming resets the count to 0.
        val shouldShowRationale = !hasAllFilesAccessPermission() &&
            AppModules.settings.storageAutoDeclined < 2
        handleReminderDeepLink(intent)

        setContent {
            BradeLorTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    AppNavigation()

                    if (shouldShowRationale) {
                        // Hides the dialog for this composition only; the dismiss count decides
                        // whether it comes back on the next create.
                        val visible = remember { mutableStateOf(true) }
                        if (visible.value) {
                            StorageRationaleDialog(
                                onConfirm = {
                                    AppModules.settings.storageAutoDeclined = 0
                                    visible.value = false
                                    launchAllFilesAccess()
                                },
                                onDismiss = {
                                    AppModules.settings.storageAutoDeclined =
                                        AppModules.settings.storageAutoDeclined + 1
                                    visible.value = false
                                }
                            )
                        }
                    }
                }
            }
        }
    }

    private fun launchAllFilesAccess() {
        // startActivity throws if nothing handles the intent. The fallback opens the system
        // all-files screen for this package, and if that also fails nothing happens.
        runCatching {
            startActivity(allFilesAccessIntent(packageName))
        }.onFailure {
            // Fallback to system settings page directly
            runCatching {
                val intent = android.content.Intent(
                    android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION
                )
                intent.data = android.net.Uri.parse("package:$packageName")
                startActivity(intent)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-schedule reminder alarms
        runCatching { com.bradelor.app.data.reminder.ReminderScheduler.scheduleAll(this) }
        com.bradelor.app.data.vault.VaultKeyHolder.onForeground()
    }

    override fun onStop() {
        super.onStop()
        com.bradelor.app.data.vault.VaultKeyHolder.onBackground()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see the new deep link, not the
        // launch one.
        setIntent(intent)
        handleReminderDeepLink(intent)
    }
}
