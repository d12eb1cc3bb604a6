/*
 * Gson type token for decoding SettingsStore's stored health member list.
 */
package com.bradelor.app.data

import com.google.gson.reflect.TypeToken

internal class HealthMembersType : TypeToken<List<String>>()
