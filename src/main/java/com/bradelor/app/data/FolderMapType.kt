package com.bradelor.app.data

import com.google.gson.reflect.TypeToken

/** Gson target types used by SettingsStore. */
internal class FolderMapType : TypeToken<MutableMap<String, String>>()
