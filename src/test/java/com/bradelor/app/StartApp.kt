package com.bradelor.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bradelor.app.ui.hasText
import com.bradelor.app.ui.logIn
import com.bradelor.app.ui.screenTexts
import com.bradelor.app.ui.waitFor
import com.bradelor.stub.StubServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): not a test (surefire's default patterns skip the name), run with
 * `mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`. Starts the stub server,
 * launches the app from its manifest (HomeApplication, then MainActivity), types the stub's address
 * into the login screen, prints the texts on screen and saves screenshots under target/start/.
 * -Dstart.user=mom -Dstart.password=mom123 also logs in and shows Home.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()
    // Left open: ActivityScenario.close() waits for DESTROYED forever under Robolectric here.
    private lateinit var scenario: ActivityScenario<MainActivity>

    @Test fun start() {
        val stub = StubServer.start()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        try {
            rule.waitForIdle()
            show("1-start")
            if (rule.hasText("Not now")) rule.onNodeWithText("Not now").performClick()
            rule.onNodeWithText("服务器地址").performTextReplacement(stub.baseUrl)
            show("2-login")
            val user = System.getProperty("start.user") ?: return
            rule.logIn(stub.baseUrl, user, System.getProperty("start.password").orEmpty())
            runCatching { rule.waitFor { !rule.hasText("家庭服务器登录") } }
            rule.waitForIdle()
            show("3-after-login")
        } finally {
            stub.stop()
        }
    }

    private fun show(name: String) {
        println("---- screen $name ----")
        rule.screenTexts().forEach { println("  $it") }
        lateinit var bmp: Bitmap
        scenario.onActivity {
            val v = it.window.decorView
            bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
        }
        val out = File("target/start/$name.png").apply { parentFile!!.mkdirs() }
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  screenshot: ${out.absolutePath}")
    }
}
