/*
 * Builds one shared OkHttpClient that sends the given cookie jar's cookies, adds a device query
 * parameter and a custom User-Agent to every request, and sets a process-wide unauthorized flag on
 * 401 responses. Retrofit sits on top of that client. It is built lazily and rebuilt whenever the
 * base URL read from sessionManager changes, so each api read targets the current server. init
 * must run first, because api, baseUrl, rawClient and the session helpers read lateinit fields.
 * logoutLocal clears cookies, the session and the flag together.
 */
package com.bradelor.app.data.remote

import android.content.Context
import android.os.Build
import com.bradelor.app.util.DeviceTag
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /**
     * Cached Retrofit instance; it is null until getRetrofit first runs, and again after the
     * baseUrl setter runs.
     */
    private var retrofit: Retrofit? = null
    private var currentBaseUrl: String = ""
    private lateinit var sessionManager: SessionManager
    private lateinit var cookieJar: PersistentCookieJar
    private lateinit var okHttpClient: OkHttpClient

    // 全局会话失效标志（任何接口返回 401 即置位）。
    @Volatile
    var unauthorized: Boolean = false
        private set

    // 独立 UA（"BradeLor-Android/<版本> (设备型号; Android 版本)"），随每个请求发送。
    private lateinit var userAgent: String

    fun init(context: Context, jar: PersistentCookieJar) {
        sessionManager = SessionManager(context)
        cookieJar = jar

        // 版本号取自安装包的 versionName，取不到时用 "?"。
        userAgent = "BradeLor-Android/${runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull() ?: "?"} (${Build.MODEL}; Android ${Build.VERSION.RELEASE})"

        okHttpClient = OkHttpClient.Builder()
            .cookieJar(jar)
            // 并发调度器 maxRequestsPerHost 提到 16（OkHttp 默认每个 host 4 个）。
            .dispatcher(Dispatcher().apply {
                maxRequestsPerHost = 16
            })
            .addInterceptor { chain ->
                val original = chain.request()
                // setQueryParameter replaces an existing device value instead of appending a
                // second one.
                val newUrl = original.url.newBuilder()
                    .setQueryParameter("device", DeviceTag.get(context))
                    .build()
                val newRequest = original.newBuilder().url(newUrl).header("User-Agent", userAgent).build()
                val response = chain.proceed(newRequest)
                // 任何接口收到 401 即置位“会话过期”旗标。
                //   例外：登录接口本身返回 401 是“密码错误”，`auth/login` 路径的 401 不置位。
                if (response.code == 401 && !original.url.encodedPath.endsWith("/auth/login")) {
                    unauthorized = true
                }
                response
            }
            .build()
    }

    private fun getRetrofit(): Retrofit {
        val baseUrl = sessionManager.baseUrl
        // Comparing against currentBaseUrl also catches a base URL changed directly through
        // sessionManager, not only through the baseUrl setter below.
        if (retrofit == null || baseUrl != currentBaseUrl) {
            retrofit = Retrofit.Builder()
                .baseUrl("$baseUrl/")
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
            currentBaseUrl = baseUrl
        }
        return retrofit!!
    }

    /**
     * Each read calls create again, returning a new proxy bound to whatever Retrofit is current.
     */
    val api: ApiService get() = getRetrofit().create(ApiService::class.java)

    // 供外部组件取"原始认证 OkHttpClient"，直接暴露主 okHttpClient（含同一 Dispatcher 配置）。
    fun rawClient(): OkHttpClient = okHttpClient

    var baseUrl: String
        get() = sessionManager.baseUrl
        set(url) {
            sessionManager.baseUrl = url
            // Dropping the cache makes the next api read build a Retrofit for the new URL.
            retrofit = null
            currentBaseUrl = ""
        }

    // hasSession 读写委托给 sessionManager。
    fun hasSession(): Boolean = sessionManager.hasSession

    fun setSessionFlag(has: Boolean) {
        sessionManager.hasSession = has
    }

    fun logoutLocal() {
        cookieJar.clear()
        sessionManager.clearSession()
        // 登出后清掉前一会话留下的"过期"旗标。
        clearUnauthorized()
    }

    fun noteUnauthorized() {
        unauthorized = true
    }

    fun clearUnauthorized() {
        unauthorized = false
    }
}
