package com.bradelor.app.ui

import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows

/** createComposeRule launches ComponentActivity, which only the app manifest could declare: register it first. */
class RegisterComponentActivity : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        Shadows.shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}

/** Every text and field value on screen (dialogs included), in tree order. */
fun ComposeTestRule.screenTexts(): List<String> =
    onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true).fetchSemanticsNodes().flatMap { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }

fun ComposeTestRule.hasText(text: String, substring: Boolean = false): Boolean =
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

/** waitUntil that also runs the main looper, where the view models' coroutines resume after network calls. */
fun ComposeTestRule.waitFor(ms: Long = 15_000, condition: () -> Boolean) =
    waitUntil(ms) { Shadows.shadowOf(Looper.getMainLooper()).idle(); condition() }

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, ms: Long = 15_000) =
    waitFor(ms) { hasText(text, substring) }

/** Fills the login screen (the stub's address typed into its server field) and presses 登录. */
fun ComposeTestRule.logIn(baseUrl: String, user: String, password: String) {
    onNodeWithText("服务器地址").performTextReplacement(baseUrl)
    onNodeWithText("用户名").performTextReplacement(user)
    onNodeWithText("密码").performTextReplacement(password)
    onNodeWithText("登录").performClick()
}
