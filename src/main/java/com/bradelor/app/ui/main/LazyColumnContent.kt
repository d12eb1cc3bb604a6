package com.bradelor.app.ui.main

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.bradelor.app.data.SettingsStore
import com.bradelor.app.data.model.ReminderItem
import com.bradelor.app.data.repository.HomeRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Builds the main list in a fixed order: hero, then reminders if any, then modules.
 */
internal class LazyColumnContent(
    private val visibleReminders: List<ReminderItem>,
    private val dark: Boolean,
    private val onOpenReminders: () -> Unit,
    private val onModuleClick: (String) -> Unit,
    private val onOpenEntry: (String, String) -> Unit,
    private val scope: CoroutineScope,
    private val repo: HomeRepository,
    private val settings: SettingsStore,
    private val snackbar: SnackbarHostState,
    private val dismissed: MutableState<Set<String>>,
) : LazyListScope.() -> Unit {

    override fun invoke(
        lazyColumn: LazyListScope
    ) {
        // Stable keys let the list keep each item's state and scroll position when the reminders
        // item appears or disappears between compositions.
        lazyColumn.item(
            key = "hero",
            content = HeroItemContent(
                dark = dark
            )
        )

        // When no reminders are visible, the item is skipped entirely, so no empty card is shown.
        if (visibleReminders.isNotEmpty()) {

            lazyColumn.item(
                key = "reminders",
                content = RemindersItemContent(
                    dark = dark,

                    visibleReminders =
                        visibleReminders,

                    onOpenReminders =
                        onOpenReminders,

                    onModuleClick =
                        onModuleClick,

                    onOpenEntry =
                        onOpenEntry,

                    scope = scope,

                    repo = repo,

                    settings = settings,

                    snackbar = snackbar,

                    dismissed = dismissed
                )
            )
        }

        lazyColumn.item(
            key = "modules",

            content = ModulesItem(
                dark = dark,

                onModuleClick =
                    onModuleClick,

                onOpenReminders =
                    onOpenReminders
            )
        )
    }
}
