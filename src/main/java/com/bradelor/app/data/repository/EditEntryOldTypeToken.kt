package com.bradelor.app.data.repository

import com.google.gson.reflect.TypeToken

/** Gson type for the meta map of the entry being edited. */
class EditEntryOldTypeToken : TypeToken<MutableMap<String, Any?>>()
