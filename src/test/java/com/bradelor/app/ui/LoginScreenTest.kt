/*
 * Drives LoginScreen through the logIn helper, typing the stub's address into the server field. A
 * correct password is recognised when SettingsViewModel.connected turns true. A wrong one sets the
 * view model's message, which must also appear on screen, and leaves connected false.
 */
package com.bradelor.app.ui

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bradelor.app.ui.auth.LoginScreen
import com.bradelor.app.ui.settings.SettingsViewModel
import com.bradelor.stub.StubServer
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LoginScreenTest {
    @get:Rule(order = 0) val register = RegisterComponentActivity()
    @get:Rule(order = 1) val rule = createComposeRule()
    private val stub = StubServer.start()

    @After fun stop() = stub.stop()

    @Test fun logsInWithTheStubsAddress() {
        val vm = SettingsViewModel()
        rule.setContent { LoginScreen(vm) }
        rule.logIn(stub.baseUrl, "mom", "mom123")
        rule.waitFor { vm.connected.value }
    }

    @Test fun wrongPasswordShowsTheErrorOnTheScreen() {
        val vm = SettingsViewModel()
        rule.setContent { LoginScreen(vm) }
        rule.logIn(stub.baseUrl, "mom", "wrong")
        rule.waitFor { vm.message.value != null }
        // The expected text is whatever message the view model set, not a fixed string.
        rule.waitForText(vm.message.value!!)
        assertFalse(vm.connected.value)
    }
}
