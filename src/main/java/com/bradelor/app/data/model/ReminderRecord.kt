/*
 * Stores one editable reminder, birthday or memo, with non-null defaults and an optional computed
 * EffectiveDue.
 */
package com.bradelor.app.data.model

data class ReminderRecord(
    val id: String = "",
    val kind: String = "memo",
    val title: String = "",
    val member: String = "",
    val dueDate: String = "",
    val birthday: String = "",
    val calendar: String = "solar",
    val leapMonth: Boolean = false,
    val remindDays: Int = 0,
    val note: String = "",
    val source: String = "manual",
    val createdAt: String = "",
    val updatedAt: String = "",
    val effective: EffectiveDue? = null
) {
    val isBirthday: Boolean get() = kind == "birthday"
    val isLunar: Boolean get() = calendar == "lunar"
    /**
     * A blank title falls back to the trimmed member name for birthdays; memos get an empty
     * string.
     */
    val displayTitle: String get() = title.trim().ifBlank { if (isBirthday) member.trim() else "" }
}
