/*
 * Gson type token for decoding the health sync snapshot map from JSON.
 */
package com.bradelor.app.data

import com.google.gson.reflect.TypeToken

internal class HealthSyncSnapshotType : TypeToken<MutableMap<String, HealthSyncEntry>>()
