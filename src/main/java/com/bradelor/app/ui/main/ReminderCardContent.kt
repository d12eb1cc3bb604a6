package com.bradelor.app.ui.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.bradelor.app.data.SettingsStore
import com.bradelor.app.data.model.ReminderItem
import com.bradelor.app.data.repository.HomeRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Draws the reminder card as a single lazy-list item. dismissedState is the caller's MutableState
 * and is passed on unchanged, so whatever ReminderCardItems writes to it is seen by the caller.
 */
internal class ReminderCardContent(
    private val dark: Boolean,
    private val visibleReminders: List<ReminderItem>,
    private val onOpenReminders: () -> Unit,
    private val onModuleClick: (String) -> Unit,
    private val onOpenEntry: (String, String) -> Unit,
    private val scope: CoroutineScope,
    private val repo: HomeRepository,
    private val settings: SettingsStore,
    private val snackbar: SnackbarHostState,
    private val dismissedState: MutableState<Set<String>>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Container, border and checkbox colours all switch on dark together, so both palettes
        // need to be kept in step.
        val tint = if (dark) ReminderTintDark else ReminderTintLight
        val checkBg = if (dark) Color(0xFF57431A) else Color(0xFFFDE68A)
        val checkTint = if (dark) Color(0xFFFBBF24) else Color(0xFF92400E)
        // Zero elevation makes the card flat, and the 1dp border alone outlines it.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = tint.container),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
            border = BorderStroke(1.dp, tint.border)
        ) {
            ReminderCardItems(
                visibleReminders,
                checkBg,
                checkTint,
                onOpenReminders,
                onModuleClick,
                onOpenEntry,
                scope,
                repo,
                settings,
                snackbar,
                dismissedState
            )
        }
    }
}
