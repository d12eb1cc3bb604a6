/*
 * Gson type token for decoding the stored list of reminder records.
 */
package com.bradelor.app.data

import com.google.gson.reflect.TypeToken
import com.bradelor.app.data.model.ReminderRecord

internal class ReminderRecordsType : TypeToken<MutableList<ReminderRecord>>()
