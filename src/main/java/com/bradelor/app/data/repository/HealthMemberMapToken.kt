/*
 * Gson type token describing a map from string keys to values.
 */
package com.bradelor.app.data.repository

import com.google.gson.reflect.TypeToken

private class HealthMemberMapToken : TypeToken<Map<String, Any>>()
