package com.bradelor.app.data

import com.google.gson.reflect.TypeToken

/** Gson target type of SettingsStore's folder map. */
internal class FolderMapType : TypeToken<MutableMap<String, String>>()
