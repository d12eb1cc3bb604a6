/*
 * connectAsAdmin is the shared login step for the screen tests in this package. It points
 * ApiClient at the given StubServer and logs in as admin through a fresh HomeRepository.
 * HomeScreenTest seeds a memo due tomorrow, syncs it and hosts HomeScreen in a NavHost whose
 * reminders route is a plain text placeholder, so navigation can be verified by looking for that
 * text. It checks the tiles and the memo card, dismisses the memo and waits for the server and the
 * screen to drop it.
 */
package com.bradelor.app.ui

import androidx.compose.material3.Text
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bradelor.app.data.remote.ApiClient
import com.bradelor.app.data.repository.HomeRepository
import com.bradelor.app.ui.main.HomeScreen
import com.bradelor.app.util.Resource
import com.bradelor.stub.StubServer
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Points the app's server address at [stub] and logs in as admin. */
fun connectAsAdmin(stub: StubServer) {
    // Must come before login, which is sent to this address.
    ApiClient.baseUrl = stub.baseUrl
    val r = runBlocking { HomeRepository().login("admin", "admin123") }
    // The result is part of the failure message, so a failed login shows its error.
    assertTrue("login: $r", r is Resource.Success)
}

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1400dp")
class HomeScreenTest {
    @get:Rule(order = 0) val register = RegisterComponentActivity()
    @get:Rule(order = 1) val rule = createComposeRule()
    private val stub = StubServer.start()

    @After fun stop() = stub.stop()

    @Test fun showsTilesAndTomorrowsMemoAndDismissesIt() {
        // Due one day from now with a three-day lead, so the card shows that it is due in one day.
        stub.addRecord("memo", "交物业费", dueDate = LocalDate.now().plusDays(1).toString(), remindDays = 3)
        connectAsAdmin(stub)
        runBlocking { HomeRepository().sync() }
        rule.setContent {
            val nav = rememberNavController()
            NavHost(nav, "home") {
                composable("home") { HomeScreen(navController = nav) }
                // A placeholder whose text proves that the reminders tile navigated here.
                composable("reminders") { Text("提醒列表页") }
            }
        }
        rule.waitForText("交物业费")
        assertTrue(rule.hasText("1 天后到期"))
        listOf("日记", "文档", "健康", "物品", "密码本", "提醒").forEach { assertTrue(it, rule.hasText(it)) }

        // the row's own dismiss button (the swipe panel's icon lies under the card)
        rule.onAllNodesWithContentDescription("忽略这条提醒")[1].performClick()
        // First the dismissal must reach the stub for admin, then the card must leave the screen.
        rule.waitUntil(15_000) { stub.dismissed("admin").isNotEmpty() }
        rule.waitUntil(15_000) { !rule.hasText("交物业费") }

        // Tapping the 提醒 tile navigates to the reminders route.
        rule.onNodeWithText("提醒").performClick()
        rule.waitForText("提醒列表页")
    }
}
