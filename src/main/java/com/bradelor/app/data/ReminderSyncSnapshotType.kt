/*
 * Gson type token for decoding the reminder sync snapshot map from JSON.
 */
package com.bradelor.app.data

import com.google.gson.reflect.TypeToken

internal class ReminderSyncSnapshotType : TypeToken<MutableMap<String, ReminderSyncEntry>>()
