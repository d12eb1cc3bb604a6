package com.bradelor.app.data.repository

import com.google.gson.reflect.TypeToken

/**
 * TypeToken subclass keeps the full map type for Gson; values may be null.
 */
class HomeRepositoryMetaSizeType : TypeToken<Map<String, Any?>>()
