/*
 * Empties every Room table, then local files, then the settings store's account data, and logs it;
 * a step that throws stops the later ones.
 */
package com.bradelor.app.data.repository

import android.util.Log
import com.bradelor.app.data.AppModules
import com.bradelor.app.data.SettingsStore
import com.bradelor.app.data.local.LocalFiles

/** 换账号时清空本机上一账号的数据。 */
internal suspend fun wipeLocalForAccountSwitch(settings: SettingsStore) {
    AppModules.db.clearAllTables()
    LocalFiles.clearAll()
    settings.wipeAccountData()
    Log.i("HomeRepository", "v1.99 换账号登录：已清空本机上一账号数据")
}
