/*
 * Gson type token describing a string-keyed map with values of any type.
 */
package com.bradelor.app.data.repository

import com.google.gson.reflect.TypeToken

class HomeRepositoryParseMetaMapType : TypeToken<Map<String, @JvmSuppressWildcards Any>>()
