/*
 * Holds app-wide singletons: a Room database, a SettingsStore and the application context, all set
 * by init, which must run before they or setSessionActive are used. Two state flows let observers
 * react to changed data and to the session state.
 */
package com.bradelor.app.data

import android.content.Context
import androidx.room.Room
import com.bradelor.app.data.local.LocalDatabase
import kotlinx.coroutines.flow.MutableStateFlow

object AppModules {
    lateinit var db: LocalDatabase
        private set
    lateinit var settings: SettingsStore
        private set
    lateinit var appContext: Context
        private set

    // counter incremented by bumpDataVersion() to signal changed data
    val dataVersion = MutableStateFlow(0)
    fun bumpDataVersion() { dataVersion.value += 1 }

    // whether a session is active; mirrored into settings
    val sessionActive = MutableStateFlow(false)
    fun setSessionActive(active: Boolean) {
        sessionActive.value = active
        settings.connected = active
    }

    fun init(context: Context) {
        appContext = context.applicationContext
        db = Room.databaseBuilder(appContext, LocalDatabase::class.java, "bradelor.db")
            .addMigrations(LocalDatabase.MIGRATION_1_2, LocalDatabase.MIGRATION_2_3)
            .build()
        settings = SettingsStore(appContext)
        // Seeds the flow from the stored flag; setSessionActive then updates both, so they stay in
        // step only while changes go through it.
        sessionActive.value = settings.connected
    }
}
