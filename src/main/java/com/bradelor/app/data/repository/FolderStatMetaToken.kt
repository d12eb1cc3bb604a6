/*
 * Gson type token for decoding folder-stat metadata JSON as a map.
 */
package com.bradelor.app.data.repository

import com.google.gson.reflect.TypeToken

internal class FolderStatMetaToken : TypeToken<Map<String, Any>>()
