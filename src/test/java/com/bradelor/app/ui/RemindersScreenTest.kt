/*
 * Runs a lunar birthday through its whole life on RemindersScreen against a StubServer: add,
 * check, edit, delete. Each step is confirmed by polling the stub's reminder records rather than
 * the screen, and then the list text is checked as well. It ends on the empty-state text once the
 * only record is deleted.
 */
package com.bradelor.app.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.rememberNavController
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bradelor.app.ui.modules.RemindersScreen
import com.bradelor.stub.StubServer
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class RemindersScreenTest {
    @get:Rule(order = 0) val register = RegisterComponentActivity()
    @get:Rule(order = 1) val rule = createComposeRule()
    private val stub = StubServer.start()

    @After fun stop() = stub.stop()

    @Test fun addsEditsAndDeletesALunarBirthday() {
        connectAsAdmin(stub)
        rule.setContent { RemindersScreen(rememberNavController()) }

        rule.onNodeWithText("添加生日").performClick()
        rule.onNodeWithText("成员").performTextReplacement("奶奶")
        // Choosing 农历 stores the record with calendar "lunar", which the wait below checks.
        rule.onNodeWithText("农历").performClick()
        rule.onNodeWithText("生日（YYYY-MM-DD）").performTextReplacement("1950-08-15")
        rule.onNodeWithText("保存").performClick()
        rule.waitUntil(15_000) {
            stub.reminderRecords().any { it.member == "奶奶" && it.calendar == "lunar" && it.birthday == "1950-08-15" }
        }
        rule.waitForText("奶奶")
        // The row describes the birthday with its lunar year, matched as a substring.
        rule.waitForText("农历 1950 年", substring = true)

        // Tapping the row opens that record in the editor.
        rule.onNodeWithText("奶奶").performClick()
        rule.onNodeWithText("提前提醒天数").performTextReplacement("3")
        rule.onNodeWithText("保存").performClick()
        // singleOrNull fails the wait if editing produced a second record instead of updating the
        // first.
        rule.waitUntil(15_000) { stub.reminderRecords().singleOrNull()?.remindDays == 3 }

        rule.onNodeWithContentDescription("删除提醒").performClick()
        // The second 删除 confirms the deletion dialog.
        rule.onNodeWithText("删除").performClick()
        rule.waitUntil(15_000) { stub.reminderRecords().isEmpty() }
        rule.waitForText("还没有提醒")
    }
}
