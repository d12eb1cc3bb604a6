/*
 * Connects through SettingsViewModel's own setters and connect rather than through the login
 * screen. It seeds two folders on the stub and shares both through HomeRepository, then checks
 * SettingsScreen: the role label, the on-demand sync switch and the share list with its revoke
 * buttons. It also checks that a shared file is cached under its original name, and that logging
 * out clears the connection and the account user.
 */
package com.bradelor.app.ui

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.navigation.compose.rememberNavController
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bradelor.app.data.AppModules
import com.bradelor.app.data.repository.HomeRepository
import com.bradelor.app.ui.settings.SettingsViewModel
import com.bradelor.app.util.Resource
import com.bradelor.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SettingsScreenTest {
    @get:Rule(order = 0) val register = RegisterComponentActivity()
    @get:Rule(order = 1) val rule = createComposeRule()
    private val stub = StubServer.start()

    @After fun stop() = stub.stop()

    @Test fun showsRoleTogglesOnDemandSyncRevokesAShareAndLogsOut() {
        val vm = SettingsViewModel()
        vm.updateServerUrl(stub.baseUrl); vm.updateUsername("admin"); vm.updatePassword("admin123")
        // The URL, user and password are set first, and then the URL is saved before connect is
        // called.
        vm.saveServerUrl(); vm.connect()
        rule.waitFor { vm.connected.value }
        val docs = stub.addFolder("admin", "doc", "证件袋")
        val tools = stub.addFolder("admin", "item", "工具箱")
        runBlocking {
            // Two shares, so the screen later shows two 撤销 buttons.
            HomeRepository().createShare(null, docs.id, listOf("mom"), 0)
            HomeRepository().createShare(null, tools.id, listOf("*"), 7)
        }
        rule.setContent { SettingsScreen(vm, rememberNavController()) }

        rule.waitForText("角色：管理员")
        // On-demand sync starts on, and the single toggle switches it off.
        assertTrue(AppModules.settings.onDemandSync)
        // onNode fails if more than one node matches, so this also checks that the screen has
        // exactly one toggleable control.
        rule.onNode(isToggleable()).performScrollTo().performClick()
        assertFalse(AppModules.settings.onDemandSync)

        rule.waitFor { rule.onAllNodesWithText("撤销").fetchSemanticsNodes().size == 2 }
        // Revoking the first share must remove it on the stub and leave one button.
        rule.onAllNodesWithText("撤销")[0].performScrollTo().performClick()
        rule.waitFor { stub.shares().size == 1 }
        rule.waitFor { rule.onAllNodesWithText("撤销").fetchSemanticsNodes().size == 1 }

        // a shared file opens under its own name
        val photo = stub.addEntry("admin", "doc", "体检单", file = byteArrayOf(1, 2, 3), ext = "jpg").apply { original_name = "体检单.jpg" }
        // shareEntry fetches the entry for its owner, and cacheShareAttachment stores its file.
        // The returned path must end with the original file name.
        val cached = runBlocking { vm.cacheShareAttachment(vm.shareEntry(photo.id, photo.ownerId).let { (it as Resource.Success).data }, photo.ownerId) }
        assertTrue("$cached", (cached as? Resource.Success)?.data?.endsWith("/体检单.jpg") == true)

        rule.onNodeWithText("退出登录").performScrollTo().performClick()
        rule.waitFor { !vm.connected.value }
        // Logging out also clears the account user.
        assertEquals(null, vm.accountUser.value)
    }
}
