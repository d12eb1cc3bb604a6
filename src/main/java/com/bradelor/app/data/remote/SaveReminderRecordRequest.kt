/*
 * Bundles one reminder record's fields; only kind is required, while calendar defaults to "solar",
 * source to "manual" and remindDays to 0.
 */
package com.bradelor.app.data.remote

data class SaveReminderRecordRequest(
    val kind: String,
    val title: String = "",
    val member: String = "",
    val dueDate: String = "",
    val birthday: String = "",
    val calendar: String = "solar",
    val leapMonth: Boolean = false,
    val remindDays: Int = 0,
    val note: String = "",
    val source: String = "manual",
    val clientUpdatedAt: String? = null,
    val id: String? = null
)
