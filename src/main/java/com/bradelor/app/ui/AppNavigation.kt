package com.bradelor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.bradelor.app.MainActivity
import com.bradelor.app.data.AppModules
import com.bradelor.app.data.SettingsStore
import com.bradelor.app.data.reminder.ReminderScheduler
import com.bradelor.app.data.remote.ApiClient
import com.bradelor.app.data.repository.HomeRepository
import com.bradelor.app.data.sync.RealtimeSync
import com.bradelor.app.ui.auth.LoginScreen
import com.bradelor.app.ui.main.*
import com.bradelor.app.ui.modules.*
import com.bradelor.app.ui.settings.SettingsViewModel

@Composable
fun AppNavigation() {
    val vm: SettingsViewModel = viewModel()
    val isLoggedIn by vm.connected.collectAsState()
    val errorMessage by vm.message.collectAsState()

    // The message snackbar is drawn over the app while the user is logged in.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Logging out removes AuthenticatedApp from composition, which cancels its effects, so the
        // next login runs the boot sync again.
        if (!isLoggedIn) {
            LoginScreen(viewModel = vm)
        } else {
            AuthenticatedApp(vm)
        }

        if (isLoggedIn) errorMessage?.let { msg ->
            Snackbar(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(16.dp),
                action = {
                    TextButton(onClick = {
                        vm.clearMessage()
                    }) { Text("Dismiss") }
                }
            ) { Text(msg) }
        }
    }
}

/**
 * Runs the boot sync once, returns the user to login when the server reports the
 * session as expired, and shows the main content.
 */
@Composable
private fun AuthenticatedApp(vm: SettingsViewModel) {
    // Remembered so the effect below and later recompositions share one repository instance.
    val repo = remember { HomeRepository() }

    // The Unit key runs this once each time AuthenticatedApp enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // Hold the startup-sync gate for the whole boot pass.
        HomeRepository.beginBootSync()
        if (!ApiClient.hasSession()) {
            // No session — mark the modules inactive and release the gate.
            AppModules.setSessionActive(false)
            // This early return skips the try/finally below, so the gate has to be released here
            // as well.
            HomeRepository.endBootSync()
            return@LaunchedEffect
        }
        try {
            // A failed sync is tolerated; the session check below still runs.
            runCatching { repo.sync() }

            if (HomeRepository.sessionExpired) {
                // The key was rejected outright — go back to login.
                HomeRepository.clearSessionExpired()
                vm.disconnect()
            }
        } finally {
            // The finally also releases the gate when the effect is cancelled mid-sync, for
            // example when the user logs out during the boot pass.
            HomeRepository.endBootSync()
        }
    }

    // The main content is drawn at once and does not wait for the boot sync to finish.
    MainContent(vm = vm)
}

@Composable
private fun MainContent(vm: SettingsViewModel) {
    val navController = rememberNavController()
    val context = androidx.compose.ui.platform.LocalContext.current

    // Family members, passed to the folder and list screens.
    val family by vm.family.collectAsState()

    // True while the realtime layer reports the server as unreachable.
    val offline by RealtimeSync.offline.collectAsState()

    // Consume a pending health-reminder deep link — open the Health module. Keyed on the pending
    // values, so a link that arrives through onNewIntent runs it again.
    LaunchedEffect(MainActivity.pendingHealthMember, MainActivity.pendingOpenReminders) {
        val pending = MainActivity.pendingHealthMember
        if (!pending.isNullOrBlank()) {
            // The value is cleared before navigating so that re-running this effect does not open
            // Health a second time.
            MainActivity.pendingHealthMember = null
            // Make sure the notification channel exists.
            ReminderScheduler.ensureChannel(context)
            navigateToModule(navController, "health")
            // HealthScreen preselects this member's chip from its entry's savedStateHandle.
            navController.currentBackStackEntry?.savedStateHandle?.set("member", pending)
        }
        // Consume a pending reminder tap — open the Reminders screen. The flag is
        // cleared first so it fires only once.
        if (MainActivity.pendingOpenReminders) {
            MainActivity.pendingOpenReminders = false
            ReminderScheduler.ensureChannel(context)
            // launchSingleTop stops a repeated tap from stacking a second Reminders entry.
            navController.navigate("reminders") { launchSingleTop = true }
        }
    }

    // Schedule the reminder deliveries once notification permission is granted.
    val remindersLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
    ) { granted -> if (granted) runCatching { ReminderScheduler.scheduleAll(context) } }
    LaunchedEffect(Unit) {
        // Ask for notification permission once on start when reminders exist.
        val hasReminders = SettingsStore(context).reminderRecords().isNotEmpty()
        // POST_NOTIFICATIONS is a runtime permission only from API 33. The canPost check avoids
        // asking when posting is already allowed.
        if (hasReminders && !ReminderScheduler.canPost(context) &&
            android.os.Build.VERSION.SDK_INT >= 33) {
            remindersLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // The offline banner is drawn over the nav host and never blocks it.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // navigateToModule pops back to this start destination.
        NavHost(navController = navController, startDestination = "home", modifier = Modifier.fillMaxSize()) {
            composable("home") { HomeScreen(navController = navController) }
            composable("reminders") { RemindersScreen(navController = navController) }
            composable("health") { HealthScreen(navController = navController) }
            composable("diary") { DiaryScreen(navController = navController) }
            composable(
                "create-visit/{member}",
                arguments = listOf(navArgument("member") { type = NavType.StringType })
            ) { CreateVisitScreen(navController, it) }
            val connected = true
            // Each loop pass registers its own route, and each route keeps its own folderType.
            // "folders/health" and the "health" module route are separate destinations.
            for (folderType in listOf("doc", "item", "health", "vault")) {
                composable("folders/$folderType") {
                    FolderScreen(
                        type = folderType,
                        connected = connected,
                        family = family,
                        navController = navController
                    )
                }
            }
            // Missing arguments become empty strings through orEmpty. A folderName containing '/'
            // only matches this pattern if it is URI-encoded.
            composable(
                "list/{type}/{folderId}/{folderName}",
                arguments = listOf(
                    navArgument("type") { type = NavType.StringType },
                    navArgument("folderId") { type = NavType.StringType },
                    navArgument("folderName") { type = NavType.StringType }
                )
            ) { entry ->
                ContentListScreen(
                    type = entry.arguments?.getString("type").orEmpty(),
                    folderId = entry.arguments?.getString("folderId").orEmpty(),
                    folderName = entry.arguments?.getString("folderName").orEmpty(),
                    connected = connected,
                    family = family,
                    navController = navController
                )
            }
            composable(
                "viewer/{id}",
                arguments = listOf(navArgument("id") { type = NavType.StringType })
            ) { entry ->
                ViewerScreen(
                    id = entry.arguments?.getString("id").orEmpty(),
                    navController = navController
                )
            }
            composable(
                "create/{type}/{folderId}",
                arguments = listOf(
                    navArgument("type") { type = NavType.StringType },
                    navArgument("folderId") { type = NavType.StringType }
                )
            ) { entry ->
                CreateScreen(
                    type = entry.arguments?.getString("type").orEmpty(),
                    folderId = entry.arguments?.getString("folderId").orEmpty(),
                    navController = navController
                )
            }
            composable(
                "edit/{type}/{id}",
                arguments = listOf(
                    navArgument("type") { type = NavType.StringType },
                    navArgument("id") { type = NavType.StringType }
                )
            ) { entry ->
                EditScreen(
                    type = entry.arguments?.getString("type").orEmpty(),
                    id = entry.arguments?.getString("id").orEmpty(),
                    navController = navController
                )
            }
            composable(
                "search/{type}",
                arguments = listOf(navArgument("type") { type = NavType.StringType })
            ) { entry ->
                SearchScreen(
                    type = entry.arguments?.getString("type").orEmpty(),
                    navController = navController
                )
            }
            composable("settings") { SettingsScreen(viewModel = vm, navController = navController) }
        }

        // The banner is drawn after the NavHost so it sits on top of the current screen.
        if (offline) {
            // A plain background, not a Surface: a Surface takes the taps meant for the screen below.
            Text(
                text = "Server unreachable — showing saved data. Changes will sync when you're back online.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onErrorContainer,
                modifier = Modifier.align(Alignment.TopCenter).fillMaxWidth()
                    .background(MaterialTheme.colorScheme.errorContainer, RoundedCornerShape(bottomStart = 12.dp, bottomEnd = 12.dp))
                    .padding(horizontal = 14.dp, vertical = 8.dp),
            )
        }
    }
}

/**
 * Open the home screen of a top-level module, popping back to the start
 * destination and restoring its saved state.
 */
private fun navigateToModule(navController: NavHostController, moduleType: String) {
    navController.navigate(Routes.moduleHome(moduleType)) {
        // Each module switch pops back to the start destination, so the back stack does not grow.
        // saveState and restoreState bring back a module's own stack when it is reopened.
        popUpTo(navController.graph.startDestinationId) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}
