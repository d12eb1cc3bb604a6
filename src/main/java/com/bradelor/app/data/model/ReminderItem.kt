/*
 * Holds one reminder entry, a birthday or a memo, whose flags are all derived from the kind
 * string. effectiveDue picks the due date by kind, and dismissKey turns it into a kind|id|date
 * string used to record dismissals.
 */
package com.bradelor.app.data.model

data class ReminderItem(
    val id: String = "",
    val type: String = "item",
    val title: String = "",
    val dueDate: String? = null,
    val nextBirthday: String? = null,
    val yearsOld: Int? = null,
    val kind: String = "memo",
    val member: String? = null,
    val subTitle: String? = null,
    val effectiveDate: String? = null,
    val daysLeft: Int? = null,
    val remindDays: Int? = null,
    val note: String? = null,
    val calendar: String? = null
) {
    val isBirthday: Boolean get() = kind == "birthday"
    val isMemo: Boolean get() = kind == "memo"
    /**
     * Memos always count as own; other kinds count only when the id starts with the reminder:
     * prefix.
     */
    val isOwn: Boolean get() = isMemo || id.startsWith("reminder:")

    /** 实际到期日:生日取下一个生日(缺位取 effectiveDate),备忘取 effectiveDate ?: dueDate */
    val effectiveDue: String?
        get() = if (isBirthday) (nextBirthday ?: effectiveDate) else (effectiveDate ?: dueDate)

    /** kind 中文标签 */
    val kindLabel: String get() = if (isBirthday) "生日" else "备忘"

    /**
     * 忽略记录的稳定 key:生日用 title 当 id,备忘用真实 id;
     * 日期取前 10 位,缺位给空串。格式:kind|id|yyyy-MM-dd。
     */
    val dismissKey: String
        get() {
            // Birthdays key on title, so the key stays the same for every item with that title.
            val stableId = if (isBirthday) title else id
            // Only the first ten characters, the yyyy-MM-dd part, are kept; a null due leaves the
            // key ending in a bare bar.
            val date = effectiveDue?.take(10).orEmpty()
            return "$kind|$stableId|$date"
        }

    companion object {
        /** 生日 dismissKey 的前缀 */
        const val BIRTHDAY_KEY_PREFIX = "birthday|"
    }
}
