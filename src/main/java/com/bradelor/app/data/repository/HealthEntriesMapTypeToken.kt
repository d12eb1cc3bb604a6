package com.bradelor.app.data.repository

import com.google.gson.reflect.TypeToken

/**
 * Gson needs this subclass to keep the generic Map type at runtime.
 */
internal class DeleteHealthEntriesCurTypeToken : TypeToken<Map<String, Any?>>()
