package com.bradelor.app.data.remote

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bradelor.app.data.model.LoginRequest
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class ApiClientTest {
    @Test fun unauthorizedOnlyOutsideLogin() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val body = """{"error":"unauthorized"}""".toByteArray()
            ex.sendResponseHeaders(401, body.size.toLong()); ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val ctx = ApplicationProvider.getApplicationContext<Context>()
            ApiClient.init(ctx, PersistentCookieJar(ctx))
            ApiClient.baseUrl = "http://127.0.0.1:${server.address.port}"
            ApiClient.clearUnauthorized()
            runBlocking { runCatching { ApiClient.api.login(LoginRequest("amy", "wrong")) } }
            assertFalse(ApiClient.unauthorized)
            runBlocking { runCatching { ApiClient.api.me() } }
            assertTrue(ApiClient.unauthorized)
        } finally {
            server.stop(0)
        }
    }
}
