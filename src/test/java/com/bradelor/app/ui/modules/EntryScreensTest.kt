/*
 * Hosts the entry screens in a NavHost whose start is a plain 首页 placeholder. A LaunchedEffect
 * then navigates to the route under test, so a screen that pops back after saving lands on text
 * the test can wait for. setUp logs in through loginToStub and keeps the returned stub. Each test
 * fills forms through labelled editable fields and checks rejected saves by their snackbar text.
 * It then confirms results on the stub or through HomeRepository.searchAll.
 */
package com.bradelor.app.ui.modules

import com.bradelor.app.ui.RegisterComponentActivity
import android.os.Environment
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bradelor.app.data.repository.HomeRepository
import com.bradelor.app.ui.Routes
import com.bradelor.app.util.Resource
import com.bradelor.stub.StubServer
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Diary, create/edit, viewer, create-visit and search screens, hosted as AppNavigation routes them, against the stub. */
@RunWith(AndroidJUnit4::class)
class EntryScreensTest {
    @get:Rule(order = 0) val register = RegisterComponentActivity()
    @get:Rule(order = 1) val rule = createComposeRule()

    private lateinit var stub: StubServer
    private lateinit var nav: NavHostController

    @Before fun setUp() { stub = loginToStub() }
    @After fun tearDown() { stub.stop() }

    /**
     * nav is stored in a field so a test can navigate later through runOnIdle.
     */
    private fun host(start: String) = rule.setContent {
        nav = rememberNavController()
        NavHost(nav, startDestination = "home") {
            composable("home") { Text("首页") }
            composable("diary") { DiaryScreen(nav) }
            composable("create-visit/{member}") { CreateVisitScreen(nav, it) }
            composable("viewer/{id}") { ViewerScreen(it.arguments!!.getString("id")!!, nav) }
            composable("create/{type}/{folderId}") { e ->
                CreateScreen(e.arguments!!.getString("type")!!, e.arguments!!.getString("folderId")!!, nav)
            }
            composable("edit/{type}/{id}") { e -> EditScreen(e.arguments!!.getString("type")!!, e.arguments!!.getString("id")!!, nav) }
            composable("search/{type}") { SearchScreen(it.arguments!!.getString("type")!!, nav) }
        }
        // LaunchedEffect(Unit) runs once on first composition, so the tested route sits above home
        // on the back stack.
        androidx.compose.runtime.LaunchedEffect(Unit) { nav.navigate(start) }
    }

    /**
     * Unlike the package's waitFor, this does not idle the main looper, and it allows up to 20
     * seconds.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Scrolls first, since the save button may be below the visible area.
     */
    private fun save() = rule.onNodeWithText("保存").performScrollTo().performClick()
    /**
     * Matches a node that carries the label and accepts text input, which skips plain text with
     * the same words.
     */
    private fun field(label: String) = rule.onNode(hasText(label) and hasSetTextAction())

    @Test fun diaryWrittenFromTheDiaryHomeIsFoundBySearch() {
        host(Routes.DIARY)
        waitFor("还没有日记")
        // The unmerged tree is used because the text node itself is the target, not a merged
        // parent.
        rule.onNodeWithText("写日记", useUnmergedTree = true).performClick()
        waitFor("内容")
        // A diary needs some text.
        save()
        waitFor("请先写点内容再保存")
        // The snackbar covers the save button until it goes.
        rule.waitUntil(20_000) { rule.onAllNodesWithText("请先写点内容再保存").fetchSemanticsNodes().isEmpty() }
        field("标题（可不填，默认今天日期）").performTextInput("晨跑记录")
        field("内容").performTextInput("五公里，天气很好")
        save()
        // Saved: back on the diary home (no fields), which lists it.
        rule.waitUntil(20_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
        waitFor("晨跑记录")
        // LIKE's wildcards are matched as themselves
        assertTrue(runBlocking { HomeRepository().searchAll("%", "diary").first() }.isEmpty())

        rule.onNodeWithContentDescription("搜索").performClick()
        waitFor("开始搜索")
        // The search screen has a single editable field.
        rule.onNode(hasSetTextAction()).performTextInput("晨跑")
        waitFor("共 1 项")
        rule.onNodeWithText("晨跑记录").performClick()
        // A diary result opens in the editor with its text.
        waitFor("五公里，天气很好")
        rule.onNodeWithText("编辑日记").assertExists()
        // Deleted from the editor: search no longer finds it.
        rule.onNodeWithContentDescription("删除").performClick()
        rule.onNodeWithText("删除").performClick()
        rule.waitUntil(20_000) { rule.onAllNodesWithText("编辑日记").fetchSemanticsNodes().isEmpty() }
        assertTrue(runBlocking { HomeRepository().searchAll("晨跑", "diary").first() }.isEmpty())
    }

    @Test fun docFromATextFileEditedInTheViewerUploadsTheNewBytes() {
        val folder = runBlocking { HomeRepository().createFolder("doc", "资料", null) }
        val folderId = (folder as Resource.Success).data.id
        // Written under external storage so the file picker opened below lists it.
        File(Environment.getExternalStorageDirectory(), "note.txt").writeText("第一版")
        host(Routes.create("doc", folderId))
        waitFor("文件")
        save()
        waitFor("请先添加文件")
        rule.waitUntil(20_000) { rule.onAllNodesWithText("请先添加文件").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("文件").performScrollTo().performClick()
        waitFor("note.txt")
        rule.onNodeWithText("note.txt").performClick()
        // 确认 accepts the files picked in the list.
        rule.onNodeWithText("确认").performClick()
        waitFor("note.txt")
        field("标题").performScrollTo().performTextInput("笔记")
        save()
        waitFor("首页")
        // The upload completes asynchronously, so the stub is polled for an entry with this title
        // and attachments metadata.
        assertTrue(eventually { stub.entries().any { it.title == "笔记" && it.metadata.has("attachments") } })

        // The local id needed for the viewer route is found through search.
        val id = runBlocking { HomeRepository().searchAll("笔记", "doc").first().first { it.title == "笔记" }.id }
        // runOnIdle runs the navigation once the UI is idle.
        rule.runOnIdle { nav.navigate(Routes.viewer(id)) }
        waitFor("第一版")
        rule.onNodeWithContentDescription("编辑正文").performClick()
        rule.onNode(hasText("正文") and hasSetTextAction()).performTextReplacement("第二版：已修改")
        rule.onNodeWithContentDescription("保存正文").performClick()
        waitFor("第二版：已修改")
        val expected = "第二版：已修改".toByteArray()
        // The edited text must replace the file stored at the entry's original_path on the stub.
        assertTrue("new bytes on the stub", eventually {
            stub.entries().first { it.title == "笔记" }.original_path?.let { stub.fileBytes(it) }?.contentEquals(expected) == true
        })
    }

    @Test fun visitRecordedForTheRoutesMember() {
        // The member is added first, so the route's member exists when the screen opens.
        runBlocking { HomeRepository().addHealthMember("奶奶", "", "", "") }
        host(Routes.createVisit("奶奶"))
        waitFor("记一次就诊")
        waitFor("奶奶")
        field("医院 / 来源").performTextInput("市一医院")
        field("诊断 / 医嘱").performTextInput("感冒，多喝水")
        save()
        waitFor("首页")
        assertTrue(eventually {
            stub.entries().any { it.type == "health" && it.metadata.get("member")?.asString == "奶奶" && it.metadata.get("source")?.asString == "市一医院" }
        })
        val visit = stub.entries().first { it.type == "health" }
        // The diagnosis is stored as the entry's content, while the source goes into metadata.
        assertEquals("感冒，多喝水", visit.content)
    }
}
