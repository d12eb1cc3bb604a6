/*
 * Pure formatting helpers for reminder rows: kind and calendar labels, a spoken countdown, lunar
 * and solar birthday text, a sort key and a colour tier. They take already-computed ReminderRecord
 * and EffectiveDue values and read no storage.
 */
package com.bradelor.app.data.reminder

import com.bradelor.app.data.model.EffectiveDue
import com.bradelor.app.data.model.ReminderRecord

/**
 * 提醒的展示文案 + 排序/着色判定。
 *
 * 输入是已解析的 [ReminderRecord]，这里只做纯展示/排序/着色。
 */
object ReminderText {

    /**
     * Any kind other than "birthday", including empty, is labelled a memo.
     */
    fun kindLabel(kind: String): String = if (kind == "birthday") "生日" else "备忘"

    fun calendarLabel(calendar: String): String = if (calendar == "lunar") "农历" else "公历"

    /** 距到期的口语化描述。 */
    fun whenText(kind: String, daysLeft: Int?): String = when {
        daysLeft == null -> "日期待修"
        daysLeft == 0 -> if (kind == "birthday") "今天生日" else "今天到期"
        // Negative counts are shown as positive days past, e.g. a memo at -3 reads "已过期 3 天".
        daysLeft < 0 -> if (kind == "birthday") "已过 ${-daysLeft} 天" else "已过期 ${-daysLeft} 天"
        else -> "$daysLeft 天后"
    }

    fun remindText(days: Int): String = if (days == 0) "当天提醒" else "提前 $days 天"

    /** 家人生日的农历展示：闰月+农历月+日；withYear 时前缀 "YYYY 年 "（格式不符时返回 —）。 */
    fun lunarText(birthday: String, leap: Boolean, withYear: Boolean = true): String {
        // Only an exact yyyy-MM-dd string after trimming is accepted.
        val m = Regex("""^(\d{4})-(\d{2})-(\d{2})$""").find(birthday.trim()) ?: return "—"
        val month = m.groupValues[2].toIntOrNull() ?: return "—"
        val day = m.groupValues[3].toIntOrNull() ?: return "—"
        // An out-of-range month or day falls back to a numeric label instead of throwing.
        val monthName = LunarDate.MONTH_NAMES.getOrElse(month - 1) { "$month 月" }
        val dayName = LunarDate.DAY_NAMES.getOrElse(day - 1) { "$day" }
        val yearText = if (withYear) "${m.groupValues[1]} 年 " else ""
        return yearText + (if (leap) "闰" else "") + monthName + dayName
    }

    /** 生日展示：公历为 YYYY-MM-DD（不带年时为 MM-DD），农历走 [lunarText]。 */
    fun birthdayText(rec: ReminderRecord, withYear: Boolean = true): String =
        if (rec.isLunar) lunarText(rec.birthday, rec.leapMonth, withYear)
        else rec.birthday.trim().let { if (it.length >= 10) (if (withYear) it else it.substring(5)) else "—" }

    /** 倒计时排序键：有效到期日，缺失时排在最后。 */
    fun sortKey(rec: ReminderRecord, eff: EffectiveDue): String = eff.date ?: "9999-99-99"

    /** 行底部标签着色档：""（正常）/"due"（逾期）/"soon"（≤15 天）。 */
    fun toneOf(rec: ReminderRecord, eff: EffectiveDue): String {
        val d = eff.daysLeft
        return when {
            // The order of cases matters: an overdue birthday skips "due" and becomes "soon"
            // because a negative count is ≤ 15.
            d != null && d < 0 && !rec.isBirthday -> "due"
            d != null && d <= 15 -> "soon"
            else -> ""
        }
    }
}
