/*
 * Gson type token for decoding the stored remote folder map of strings.
 */
package com.bradelor.app.data

import com.google.gson.reflect.TypeToken

internal class RemoteFolderMapType : TypeToken<MutableMap<String, String>>()
