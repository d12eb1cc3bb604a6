package com.bradelor.app

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import coil.Coil
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.bradelor.app.data.AppModules
import com.bradelor.app.data.remote.ApiClient
import com.bradelor.app.data.remote.PersistentCookieJar
import com.bradelor.app.data.repository.HomeRepository
import com.bradelor.app.util.MediaCookieHandler
import okhttp3.OkHttpClient

// Sets up the app-wide modules, cookies, Coil and the network sync callback.
class HomeApplication : Application() {
    /**
     * Runs once per process, before any activity is created.
     */
    override fun onCreate() {
        super.onCreate()

        // Manual DI: stand up the app-wide singleton graph first.
        AppModules.init(this)
        // AppModules.init must come first; the boot sync goes through the repository, which relies
        // on the modules it sets up.
        HomeRepository.beginBootSync()

        // Single persistent cookie store shared by ApiClient, Coil
        // and the media-cookie handler below.
        val cookieJar = PersistentCookieJar(this)
        ApiClient.init(this, cookieJar)

        // Route platform-level cookie handling through the shared cookie jar.
        java.net.CookieHandler.setDefault(MediaCookieHandler(cookieJar))

        // A client separate from ApiClient's, but sharing its cookie jar, so image requests carry
        // the same session.
        val coilClient = OkHttpClient.Builder()
            .cookieJar(cookieJar)
            .build()

        Coil.setImageLoader(
            ImageLoader.Builder(this)
                .memoryCache { MemoryCache.Builder(this).maxSizePercent(0.25).build() }
                .diskCache {
                    DiskCache.Builder()
                        .directory(cacheDir.resolve("image_cache"))
                        .maxSizePercent(0.05) // 5% of available disk
                        .build()
                }
                .okHttpClient(coilClient)
                .build()
        )

        // Sync whenever the default network becomes available
        val cm = getSystemService(ConnectivityManager::class.java)
        // Fires again each time a new default network comes up, so a sync can run several times
        // per process.
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Creates a fresh repository instance on every callback.
                HomeRepository().syncOnNetworkAvailable()
            }
        })
    }
}
