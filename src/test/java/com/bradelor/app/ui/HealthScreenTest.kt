/*
 * Compose tests of HealthScreen on a 1400dp-high Robolectric screen, each test against its own
 * StubServer. The first test adds a member and edits the profile through the UI, syncs, and checks
 * the profile on the stub. It then exports a PDF and checks the file's header. The second test
 * seeds visits for two members on the server, syncs them down, and checks that each member chip
 * lists only its own visits.
 */
package com.bradelor.app.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.rememberNavController
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bradelor.app.data.AppModules
import com.bradelor.app.data.repository.HomeRepository
import com.bradelor.app.ui.modules.HealthScreen
import com.bradelor.stub.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h1400dp")
class HealthScreenTest {
    /**
     * Order 0 makes the activity registration run before the compose rule launches
     * ComponentActivity.
     */
    @get:Rule(order = 0) val register = RegisterComponentActivity()
    @get:Rule(order = 1) val rule = createComposeRule()
    /**
     * JUnit 4 builds a new instance for each test method, so each test gets its own server,
     * stopped in stop().
     */
    private val stub = StubServer.start()

    @After fun stop() = stub.stop()

    @Test fun addsAMemberSavesTheProfileAndExportsItsPdf() {
        connectAsAdmin(stub)
        rule.setContent { HealthScreen(rememberNavController()) }

        rule.onAllNodesWithText("添加成员").onFirst().performClick()
        rule.onNodeWithText("姓名").performTextReplacement("小明")
        rule.onNodeWithText("添加").performClick()
        // A new member's chip shows their visit count, which starts at zero.
        rule.waitForText("小明 (0)")

        rule.onNodeWithContentDescription("编辑档案").performClick()
        rule.onNodeWithText("血型").performTextReplacement("A")
        rule.onNodeWithText("过敏（每行一条）").performTextReplacement("青霉素")
        rule.onNodeWithText("保存").performClick()
        rule.waitForText("过敏：青霉素")
        // Runs a sync on the test thread so the saved profile reaches the stub before it is read.
        runBlocking { HomeRepository().sync() }
        val p = stub.profiles()["小明"]!!
        assertEquals("A", p.get("bloodType").asString)
        assertEquals("青霉素", p.getAsJsonArray("allergies").single().asString)

        rule.onNodeWithText("导出 PDF").performClick()
        // The name is shown by several nodes, and the last one in tree order, the export choice,
        // is the one clicked.
        rule.onAllNodesWithText("小明").onLast().performClick()
        rule.waitForText("健康档案-小明", substring = true)
        // The export is written under cacheDir/export with the profile's name as prefix. Its first
        // four bytes must be the PDF header.
        val pdf = File(AppModules.appContext.cacheDir, "export").listFiles()!!.single { it.name.startsWith("健康档案-小明") }
        assertEquals("%PDF", String(pdf.readBytes().copyOf(4), Charsets.US_ASCII))
    }

    @Test fun visitsAreListedUnderTheirMembersChipOnly() {
        // Visits are seeded on the server, each with a member, visit date and source in its
        // metadata, and pulled by the sync below.
        stub.addEntry("admin", "health", "复查血压", metadata = mapOf("member" to "爸爸", "visitDate" to "2026-11-02", "source" to "市医院"))
        stub.addEntry("admin", "health", "拔牙", metadata = mapOf("member" to "妈妈", "visitDate" to "2026-11-05", "source" to "口腔医院"))
        connectAsAdmin(stub)
        runBlocking { HomeRepository().sync() }
        rule.setContent { HealthScreen(rememberNavController()) }

        rule.waitForText("爸爸 (1)")
        rule.onNodeWithText("爸爸 (1)").performClick()
        rule.waitForText("复查血压")
        assertFalse(rule.hasText("拔牙"))
        rule.onNodeWithText("妈妈 (1)").performClick()
        rule.waitForText("拔牙")
        assertFalse(rule.hasText("复查血压"))
        // The All chip counts every visit, here two, and shows both.
        rule.onNodeWithText("All (2)").performClick()
        rule.waitForText("复查血压")
        assertTrue(rule.hasText("拔牙"))
    }
}
