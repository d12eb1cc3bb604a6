package com.bradelor.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bradelor.app.data.AppModules
import com.bradelor.app.data.repository.HomeRepository
import com.bradelor.app.data.sync.RealtimeSync
import kotlinx.coroutines.runBlocking
import com.bradelor.app.ui.hasText
import com.bradelor.app.ui.logIn
import com.bradelor.app.ui.waitFor
import com.bradelor.app.ui.waitForText
import com.bradelor.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * The whole app from its manifest against the stub server. The activity is launched and left open:
 * ActivityScenario.close() waits for DESTROYED forever here, and Robolectric resets between tests.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class AppStartTest {
    private val stub = StubServer.start()
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>

    @org.junit.Before fun launch() { scenario = ActivityScenario.launch(MainActivity::class.java) }

    @After fun tearDown() {
        runCatching { stub.stop() }
        RealtimeSync.offline.value = false
    }

    private fun logInAsMom() {
        rule.waitForText("Not now")
        rule.onNodeWithText("Not now").performClick()
        rule.logIn(stub.baseUrl, "mom", "mom123")
        rule.waitForText("密码本")
    }

    @Test fun firstStartAsksForStorageAndNotNowCountsADismissal() {
        rule.waitForText("Not now")
        rule.onNodeWithText("Not now").performClick()
        assertEquals(1, AppModules.settings.storageAutoDeclined)
        rule.waitForText("家庭服务器登录")
        assertFalse(rule.hasText("Not now"))
    }

    @Test fun logsInWithTheStubsAddressAndReachesHome() {
        logInAsMom()
        assertTrue(AppModules.sessionActive.value)
        assertEquals(stub.baseUrl.removeSuffix("/"), AppModules.settings.serverUrl)
    }

    @Test fun aModuleTileOpensItsFoldersWhereASyncedFolderAppearsAndBackReturnsHome() {
        logInAsMom()
        rule.onNodeWithText("物品").performClick()
        // the folders screen: titled 物品, without Home's other tiles
        rule.waitFor { !rule.hasText("密码本") && rule.hasText("物品") }
        // made on the server by another device, pulled while the screen is open
        stub.addFolder("mom", "item", "工具箱")
        runBlocking { HomeRepository().sync() }
        rule.waitForText("工具箱")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.waitForText("密码本")
    }

    @Test fun settingsSyncAfterTheSessionEndsReturnsToLogin() {
        logInAsMom()
        // the boot sync is over: only Settings' sync can meet the 401
        rule.waitFor { AppModules.settings.lastSync.isNotBlank() }
        rule.onNodeWithContentDescription("设置").performClick()
        rule.waitForText("立即同步")
        stub.dropSessions()
        rule.onNodeWithText("立即同步").performScrollTo().performClick()
        rule.waitForText("家庭服务器登录")
        assertFalse(AppModules.sessionActive.value)
    }

    @Test fun after401TheAppReturnsToLogin() {
        logInAsMom()
        stub.dropSessions()
        // the round HomeApplication runs when the network comes back
        runBlocking { RealtimeSync.syncOnNetworkBack() }
        rule.waitForText("家庭服务器登录")
        assertFalse(AppModules.sessionActive.value)
    }

    @Test fun withTheStubStoppedTheOfflineBannerShowsAndLetsTapsThrough() {
        logInAsMom()
        stub.stop()
        runBlocking { RealtimeSync.syncOnNetworkBack() }
        rule.waitForText("Server unreachable", substring = true)
        // the banner lies over Home's top bar and lets its taps through
        rule.onNodeWithContentDescription("设置").performClick()
        rule.waitForText("立即同步")
    }

    @Test fun aRemindersDeepLinkOpensReminders() {
        logInAsMom()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("bradelor://reminders"))
        scenario.onActivity {
            ReflectionHelpers.callInstanceMethod<Unit>(it, "onNewIntent", ClassParameter.from(Intent::class.java, link))
        }
        rule.waitForText("新建备忘录")
    }
}
