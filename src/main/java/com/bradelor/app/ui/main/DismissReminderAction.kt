package com.bradelor.app.ui.main

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.bradelor.app.data.SettingsStore
import com.bradelor.app.data.model.ReminderItem
import com.bradelor.app.data.repository.HomeRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Holds everything dismissReminder needs, so a row can take a plain () -> Unit. Invoking it only
 * delegates.
 */
private class DismissReminderAction(
    private val item: ReminderItem,
    private val scope: CoroutineScope,
    private val repo: HomeRepository,
    private val settings: SettingsStore,
    private val snackbar: SnackbarHostState,
    private val dismissed: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        dismissReminder(scope, repo, settings, snackbar, dismissed, item)
    }
}
