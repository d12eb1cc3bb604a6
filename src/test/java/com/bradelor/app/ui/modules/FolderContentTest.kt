/*
 * Hosts FolderScreen for docs and ContentListScreen in a NavHost, passing a one-person family list
 * to both. Each test first creates a folder from the empty state through the UI. One then imports
 * two text files into it, moves one to a second folder and deletes the other. The other shares the
 * folder with the family member. Results are checked on the stub's folders, entries and shares,
 * with each wait wrapped in dumpOnFailure.
 */
package com.bradelor.app.ui.modules

import com.bradelor.app.ui.RegisterComponentActivity
import android.os.Environment
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bradelor.app.data.model.FamilyMember
import com.bradelor.app.data.repository.HomeRepository
import com.bradelor.stub.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** The folders and folder-content screens, hosted as AppNavigation routes them, against the stub server. */
@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class FolderContentTest {
    @get:Rule(order = 0) val register = RegisterComponentActivity()
    @get:Rule(order = 1) val rule = createComposeRule()

    private lateinit var stub: StubServer
    /**
     * One family member, whose display name is what the share dialog lists.
     */
    private val family = listOf(FamilyMember(id = "u-mom", username = "mom", displayName = "妈妈"))

    @Before fun setUp() { stub = loginToStub() }
    @After fun tearDown() { stub.stop() }

    private fun host() = rule.setContent {
        val nav = rememberNavController()
        NavHost(nav, startDestination = "folders/doc") {
            composable("folders/doc") { FolderScreen("doc", true, family, nav) }
            composable("list/{type}/{folderId}/{folderName}") { e ->
                val a = e.arguments!!
                // The list route passes type, folder id and folder name as path arguments.
                ContentListScreen(a.getString("type")!!, a.getString("folderId")!!, a.getString("folderName")!!, true, family, nav)
            }
        }
    }

    private fun waitFor(text: String) = rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * The same label appears on a menu item and a dialog button, so this only matches the node
     * inside a dialog.
     */
    private fun inDialog(text: String): SemanticsNodeInteraction = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))
    private fun stubFolder(name: String) = stub.folders().firstOrNull { it.name == name }
    /**
     * Gives the name of the stub folder whose id equals the entry's folder_id, or null when the
     * entry or folder is missing. Titles have no extension, so "a-note" matches a-note.txt's
     * entry.
     */
    private fun stubFolderOf(title: String): String? = stub.entries().firstOrNull { it.title == title }
        ?.let { e -> stub.folders().firstOrNull { it.id == e.folder_id }?.name }

    /**
     * Calls host itself, so each test starts on the folder screen here.
     */
    private fun createFolderFromEmptyState(name: String) {
        host()
        waitFor("新建目录")
        rule.onNodeWithText("新建目录").performClick()
        rule.onNode(hasSetTextAction()).performTextInput(name)
        rule.onNodeWithText("创建").performClick()
        waitFor(name)
    }

    @Test fun importIntoFolderThenMoveOneAndDeleteTheOther() {
        createFolderFromEmptyState("合同")
        // The second folder is made through the repository, not the UI, and is the target of the
        // move.
        runBlocking { HomeRepository().createFolder("doc", "票据", null) }
        // Both files are placed in one subfolder under external storage, which the picker browses
        // to.
        val dir = File(Environment.getExternalStorageDirectory(), "导入测试").apply { mkdirs() }
        File(dir, "a-note.txt").writeText("第一份")
        File(dir, "b-note.txt").writeText("第二份")

        rule.onNodeWithText("合同").performClick()
        rule.onNodeWithContentDescription("更多").performClick()
        rule.onNodeWithText("导入文件或照片").performClick()
        rule.onNodeWithText("手机文件").performClick()
        waitFor("导入测试")
        rule.onNodeWithText("导入测试").performClick()
        waitFor("a-note.txt")
        rule.onNodeWithText("a-note.txt").performClick()
        rule.onNodeWithText("b-note.txt").performClick()
        rule.onNodeWithText("确认").performClick()
        // Waits for the confirmation that two files were imported.
        rule.dumpOnFailure { waitFor("已导入 2 个") }
        waitFor("a-note.txt"); waitFor("b-note.txt")
        // Both imports are pushed to the server, into the folder created on screen.
        rule.dumpOnFailure { rule.waitUntil(20_000) { stubFolderOf("a-note") == "合同" && stubFolderOf("b-note") == "合同" } }

        // Move a-note into 票据.
        rule.onNodeWithText("a-note.txt").performTouchInput { longClick() }
        // The long press selects the row, 移动 opens the folder choice, and 票据 is picked as the
        // target.
        rule.onNodeWithText("移动").performClick()
        rule.onNodeWithText("票据").performClick()
        rule.dumpOnFailure { rule.waitUntil(20_000) { stubFolderOf("a-note") == "票据" } }

        // Delete b-note.
        rule.onNodeWithText("b-note.txt").performTouchInput { longClick() }
        rule.onNodeWithText("删除").performClick()
        // The dialog's 删除 confirms the menu's 删除.
        inDialog("删除").performClick()
        rule.dumpOnFailure { rule.waitUntil(20_000) { stub.entries().none { it.title == "b-note" } } }
        // Only the moved file is left among doc entries on the stub.
        assertEquals(1, stub.entries().count { it.type == "doc" })
    }

    @Test fun shareAFolderWithTheMember() {
        createFolderFromEmptyState("相册")
        rule.onNodeWithText("相册").performTouchInput { longClick() }
        rule.onNodeWithText("分享").performClick()
        rule.onNodeWithText("妈妈").performClick()
        inDialog("分享").performClick()
        // Idles the main looper while polling so the screen's coroutine can finish the share
        // request. This wait allows up to 60 seconds.
        rule.dumpOnFailure { rule.waitUntil(60_000) { org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle(); stub.shares().isNotEmpty() } }
        val share = stub.shares().single()
        // The share points at the server's id for the folder and names mom's account id on the
        // stub.
        assertEquals(stubFolder("相册")?.id, share.folderId)
        assertTrue(share.sharedWith == stub.user("mom").id)
    }
}
