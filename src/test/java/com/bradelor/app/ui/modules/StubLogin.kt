package com.bradelor.app.ui.modules

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.bradelor.app.data.AppModules
import com.bradelor.app.data.remote.ApiClient
import com.bradelor.app.data.remote.PersistentCookieJar
import com.bradelor.app.data.repository.HomeRepository
import com.bradelor.app.util.Resource
import com.bradelor.stub.StubServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import androidx.compose.ui.test.printToString

/**
 * Sets up the app's modules as HomeApplication does, points the app at a fresh stub server (its
 * server-address setting) and logs in as [user].
 */
internal fun loginToStub(user: String = "admin", password: String = "admin123"): StubServer {
    val app = ApplicationProvider.getApplicationContext<Application>()
    AppModules.init(app)
    ApiClient.init(app, PersistentCookieJar(app))
    val stub = StubServer.start()
    ApiClient.baseUrl = stub.baseUrl
    val r = runBlocking { HomeRepository().login(user, password) }
    assertTrue("login: $r", r is Resource.Success)
    return stub
}

/** Polls [cond], running the main looper in between, until it holds or [ms] pass. */
internal fun eventually(ms: Long = 20_000, cond: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        if (cond()) return true
        Thread.sleep(100)
    }
    return cond()
}

/** Prints every compose root (dialogs included) when [block] fails, then rethrows. */
internal fun androidx.compose.ui.test.junit4.ComposeContentTestRule.dumpOnFailure(block: () -> Unit) {
    runCatching(block).onFailure {
        println("DEBUGTREE " + onAllNodes(androidx.compose.ui.test.isRoot(), useUnmergedTree = true).printToString(Int.MAX_VALUE))
        throw it
    }
}
