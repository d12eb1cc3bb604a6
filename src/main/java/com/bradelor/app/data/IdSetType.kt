/*
 * Gson type token for decoding JSON arrays of string ids into sets.
 */
package com.bradelor.app.data

import com.google.gson.reflect.TypeToken

internal class IdSetType : TypeToken<MutableSet<String>>()
