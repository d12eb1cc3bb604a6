package com.bradelor.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Memory
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import com.bradelor.app.data.AppModules
import com.bradelor.app.data.SettingsStore
import com.bradelor.app.ui.AppNavigation
import com.bradelor.app.ui.theme.BradeLorTheme
import com.bradelor.app.util.allFilesAccessIntent
import com.bradelor.app.util.hasAllFilesAccessPermission

class MainActivity : FragmentActivity() {

    companion object {
        /** Set from bradelor:// deep links. */
        // Snapshot state, so a link that arrives through onNewIntent reaches the running app.
        var pendingHealthMember: String? by mutableStateOf(null)
        /**
         * Nothing in this file sets this back to false, so once true it stays true until some
         * reader clears it.
         */
        var pendingOpenReminders: Boolean by mutableStateOf(false)

        /** Handles bradelor://reminders and bradelor://health/<member> deep links. */
        @JvmStatic
        fun handleReminderDeepLink(intent: Intent?) {
            // A null intent, or an intent with no data URI, changes nothing, and so does any
            // scheme other than bradelor.
            intent?.data?.let { uri ->
                if (uri.scheme != "bradelor") return
                when (uri.host) {
                    "reminders" -> pendingOpenReminders = true
                    "health" -> {
                        // If the last segment is missing or blank, pendingHealthMember keeps its
                        // earlier value and is not cleared.
                        val member = uri.lastPathSegment?.takeIf { it.isNotBlank() }
                        if (member != null) pendingHealthMember = member
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs once per onCreate, so a recreated activity checks the permission and count
        // again. Each dismissal moves the count one step toward STORAGE_AUTO_DECLINE_CAP, and once
        // it gets there the dialog is no longer offered.
        val shouldShowRationale = !hasAllFilesAccessPermission() &&
            AppModules.settings.storageAutoDeclined < SettingsStore.STORAGE_AUTO_DECLINE_CAP
        // The launch intent is handled before setContent, so any flags it sets are already in
        // place for the first composition.
        handleReminderDeepLink(intent)

        setContent {
            BradeLorTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    AppNavigation()

                    if (shouldShowRationale) {
                        // remember keeps visibility only for this composition, so the callbacks
                        // hide the dialog before any other work.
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
        // If starting the helper's intent throws, the catch falls back to the platform settings
        // action.
        runCatching {
            startActivity(allFilesAccessIntent(packageName))
        }.onFailure {
            // Fallback to system settings page directly
            runCatching {
                // The fallback is also wrapped in runCatching, so if it fails too, the failure is
                // swallowed and no screen opens.
                val intent = Intent(
                    android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION
                )
                // The package: URI points the settings page at this app's own entry.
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
        // onBackground is paired with onStop rather than onPause, so a partly covered activity
        // still counts as in the foreground.
        com.bradelor.app.data.vault.VaultKeyHolder.onBackground()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this newest link and not the intent that
        // started the activity.
        setIntent(intent)
        handleReminderDeepLink(intent)
    }
}

/**
 * The dialog holds no state of its own, so the caller decides when it shows and each callback has
 * to hide it.
 */
@Composable
private fun StorageRationaleDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Dismissing by back press or an outside tap runs onDismiss, the same as "Not now", so every way
    // out of the dialog is handled.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = onConfirm) { Text("Continue") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Not now") }
        },
        title = { Text("Allow Home Hub to access your storage") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    "Home Hub organizes your home lab files and shows " +
                        "useful system info like storage usage. To do this, " +
                        "it needs to read files on your device.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                RationaleRow(
                    icon = Icons.Outlined.Folder,
                    title = "File access",
                    desc = "Home Hub reads files you choose to manage " +
                        "and shows where space is used.",
                )
                RationaleRow(
                    icon = Icons.Outlined.Memory,
                    title = "System info",
                    desc = "Home Hub reads storage and system stats " +
                        "to display on your dashboard.",
                )
            }
        },
    )
}

@Composable
private fun RationaleRow(
    icon: ImageVector,
    title: String,
    desc: String,
) {
    // Row for one item: a 20dp icon shifted down 2dp to line up with the title, a 10dp gap, then
    // the title over its description.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // With a null content description, accessibility services read only the title and
        // description text next to the icon.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier
                .size(20.dp)
                .padding(top = 2.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Spacer(Modifier.size(10.dp))
        Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            Text(
                desc,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
