package com.bradelor.app.data.reminder

import com.bradelor.app.data.model.EffectiveDue
import com.bradelor.app.data.model.ReminderRecord
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.Year
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit

/**
 * Pure functions for "when is this due, and when should we ping", so due
 * dates shown in the app agree with what the notification scheduler fires on.
 *
 * All dates are evaluated in the zone of the given "now" / the device's
 * local calendar date.
 */
object ReminderCompute {

    /** Local hour at which reminders fire. */
    const val REMIND_HOUR = 9

    /** Local "today" as a calendar date. */
    fun today(): LocalDate = LocalDate.now()

    /** "yyyy-MM-dd" for today, local zone. */
    fun todayYmd(): String = today().toString()

    /** Strict yyyy-MM-dd that is also a real calendar date. */
    fun isYmd(s: String?): Boolean {
        val v = s?.trim().orEmpty()
        // The regex pins a four-digit year and two-digit fields, and parse then rejects impossible
        // dates such as 2023-02-30.
        if (!Regex("^\\d{4}-\\d{2}-\\d{2}$").matches(v)) return false
        return runCatching { LocalDate.parse(v) }.isSuccess
    }

    /** Strict yyyy-MM-dd in the *lunar* calendar. Month/day are loosely ranged
     * since the lunar month grid isn't the Gregorian one (see LunarCalendar). */
    fun isLunarYmd(s: String?): Boolean {
        val v = s?.trim().orEmpty()
        val m = Regex("^(\\d{4})-(\\d{2})-(\\d{2})$").find(v) ?: return false
        val y = m.groupValues[1].toIntOrNull() ?: return false
        val mo = m.groupValues[2].toIntOrNull() ?: return false
        val d = m.groupValues[3].toIntOrNull() ?: return false
        // Day is capped at 30 only as a bound; whether the date exists is decided by
        // LunarCalendar.
        return y in 1900..2100 && mo in 1..12 && d in 1..30
    }

    private fun isLeapYear(y: Int): Boolean = Year.isLeap(y.toLong())

    /** Build a calendar date wrapping a Feb-29 birthday to Mar 1 in non-leap years. */
    private fun candidate(mm: Int, dd: Int, year: Int): LocalDate? = runCatching {
        // For example, month 2 day 29 in 2025 gives 2025-03-01. An impossible month or day throws,
        // and the result becomes null.
        if (mm == 2 && dd == 29 && !isLeapYear(year)) LocalDate.of(year, 3, 1)
        else LocalDate.of(year, mm, dd)
    }.getOrNull()

    /** Next occurrence of month/day on or after [today] (the date itself counts
     * as today). Returns null if month/day doesn't form a valid date. */
    fun nextSolarOccurrence(mm: Int, dd: Int, today: LocalDate): LocalDate? {
        val thisYear = candidate(mm, dd, today.year) ?: return null
        // A date equal to today is kept. With today 2025-06-10 and 03-05, the result is
        // 2026-03-05.
        return if (thisYear.isBefore(today)) candidate(mm, dd, today.year + 1) else thisYear
    }

    /** Effective due date + days for one record (plain due date or birthday). */
    fun effective(rec: ReminderRecord, today: LocalDate = today()): EffectiveDue {
        if (!rec.isBirthday) {
            if (!isYmd(rec.dueDate)) return EffectiveDue()
            val d = LocalDate.parse(rec.dueDate.trim())
            val days = ChronoUnit.DAYS.between(today, d).toInt()
            // Overdue dates give negative days and always count as due. For example, due 06-15
            // with today 06-10 gives 5, which is due when remindDays is 7.
            return EffectiveDue(rec.dueDate.trim(), days, days <= rec.remindDays, null)
        }
        val m = Regex("^(\\d{4})-(\\d{2})-(\\d{2})$").find(rec.birthday.trim()) ?: return EffectiveDue()
        val y = m.groupValues[1].toIntOrNull() ?: return EffectiveDue()
        val mo = m.groupValues[2].toIntOrNull() ?: return EffectiveDue()
        val d = m.groupValues[3].toIntOrNull() ?: return EffectiveDue()

        // Lunar birthdays resolve through LunarCalendar.nextLunarOccurrence,
        // solar ones through the plain month/day next-occurrence above.
        val date: LocalDate
        val nextYear: Int  // year the age is counted from
        if (rec.isLunar) {
            // A lunar birthday is checked with the lunar rule, since it may not be a valid
            // Gregorian date.
            if (!isLunarYmd(rec.birthday)) return EffectiveDue()
            date = LunarCalendar.nextLunarOccurrence(mo, d, rec.leapMonth, today)
                ?: return EffectiveDue()
            // Use the lunar year of the occurrence; fall back to its Gregorian
            // year if the conversion fails.
            nextYear = LunarCalendar.solarToLunar(date)?.year ?: date.year
        } else {
            if (!isYmd(rec.birthday)) return EffectiveDue()
            date = nextSolarOccurrence(mo, d, today) ?: return EffectiveDue()
            nextYear = date.year
        }
        // A birth year after the occurrence year gives a negative age, which is reported as null.
        val age = nextYear - y  // the age they turn
        val days = ChronoUnit.DAYS.between(today, date).toInt()
        return EffectiveDue(
            date.toString(),
            days,
            days <= rec.remindDays,
            if (age in 0..150) age else null
        )
    }

    /**
     * Next moment an alarm should go off for this record. Fires at local
     * [REMIND_HOUR]:00 on the due (or birthday occurrence) date minus remind_days.
     * null = nothing to trigger (no date, or the moment isn't after [now]).
     */
    fun nextTriggerAt(rec: ReminderRecord, now: ZonedDateTime = ZonedDateTime.now()): ZonedDateTime? {
        val zone = now.zone
        if (!rec.isBirthday) {
            val eff = effective(rec, now.toLocalDate())
            val date = eff.date ?: return null
            val trigger = LocalDate.parse(date).minusDays(rec.remindDays.toLong())
            // A plain due date has one trigger; once it has passed, null is returned with no
            // rollover.
            return momentFor(zone, trigger).takeIf { it.isAfter(now) }
        }
        // Birthdays resolve a few years ahead so a trigger that has already
        // passed rolls the alarm to a later year.
        for (offset in 0..5) {
            val probe = now.toLocalDate().plusYears(offset.toLong())
            val date = effective(rec, probe).date ?: continue
            val trigger = LocalDate.parse(date).minusDays(rec.remindDays.toLong())
            val moment = momentFor(zone, trigger)
            if (moment.isAfter(now)) return moment
        }
        return null
    }

    private fun momentFor(zone: ZoneId, date: LocalDate): ZonedDateTime =
        ZonedDateTime.of(LocalDateTime.of(date, LocalTime.of(REMIND_HOUR, 0)), zone)

    /** "今天" / "N 天后" / "已过期 N 天". */
    fun whenText(daysLeft: Int?): String = when {
        daysLeft == null -> ""
        daysLeft == 0 -> "今天"
        // For example, 3 gives "3 天后" and -2 gives "已过期 2 天".
        daysLeft > 0 -> "$daysLeft 天后"
        else -> "已过期 ${-daysLeft} 天"
    }

    /** Effective due preferring the server-computed value when present. */
    fun displayEffective(rec: ReminderRecord, today: LocalDate = today()): EffectiveDue =
        rec.effective ?: effective(rec, today)
}
