package com.bradelor.app.data.reminder

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * 农历（1900–2100 年）与公历互转。
 *
 * 每年一项的标准数据表：低 4 位为闰月月份（0 = 无闰月）；第 4–15 位自高到低为 1–12 月
 * 是否大月（30 天，否则 29 天）；第 16 位为闰月是否大月。农历 1900 年正月初一 = 公历 1900-01-31。
 */
object LunarCalendar {
    private const val FIRST_YEAR = 1900
    private const val LAST_YEAR = 2100
    private val BASE: LocalDate = LocalDate.of(1900, 1, 31)

    private val INFO = intArrayOf(
        0x04bd8, 0x04ae0, 0x0a570, 0x054d5, 0x0d260, 0x0d950, 0x16554, 0x056a0, 0x09ad0, 0x055d2,
        0x04ae0, 0x0a5b6, 0x0a4d0, 0x0d250, 0x1d255, 0x0b540, 0x0d6a0, 0x18da3, 0x095b0, 0x14977,
        0x04970, 0x0a4b0, 0x1b0b6, 0x06a50, 0x06d40, 0x1ab54, 0x02b60, 0x09570, 0x052f2, 0x04970,
        0x06566, 0x0d4a0, 0x0ea50, 0x16a95, 0x05ad0, 0x02b60, 0x186e3, 0x092e0, 0x1c8d7, 0x0c950,
        0x0d4a0, 0x1d8a6, 0x0b550, 0x056a0, 0x1a5b4, 0x025d0, 0x092d0, 0x0d2b2, 0x0a950, 0x0b557,
        0x06ca0, 0x0b550, 0x15355, 0x04db0, 0x025b0, 0x18573, 0x052b0, 0x0a9a8, 0x0e950, 0x06aa0,
        0x0aea6, 0x0ab50, 0x04b60, 0x0aae4, 0x0a570, 0x05260, 0x0f263, 0x0d950, 0x05b57, 0x056a0,
        0x096d0, 0x04dd5, 0x04ad0, 0x0a4d0, 0x0d4d4, 0x0d250, 0x0d558, 0x0b540, 0x0b6a0, 0x195a6,
        0x095b0, 0x049b0, 0x0a974, 0x0a4b0, 0x0b27a, 0x06a50, 0x06d40, 0x1ad47, 0x0ab60, 0x09570,
        0x04af5, 0x04970, 0x064b0, 0x074a3, 0x0ea50, 0x06b58, 0x05ac0, 0x0ab60, 0x096e5, 0x092e0,
        0x0c960, 0x0d954, 0x0d4a0, 0x0da50, 0x07552, 0x056a0, 0x0abb7, 0x025d0, 0x092d0, 0x0cab5,
        0x0a950, 0x0b4a0, 0x0bca4, 0x0ad50, 0x055d9, 0x04ba0, 0x0a5b0, 0x15176, 0x05270, 0x0a930,
        0x07954, 0x06aa0, 0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4f0, 0x05260, 0x0ea65, 0x0d520,
        0x0daa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0, 0x1d0b6, 0x0d250, 0x0d520, 0x0dd45,
        0x0b5a0, 0x056d0, 0x055b2, 0x049b0, 0x0a577, 0x0a4b0, 0x0aa50, 0x1b255, 0x06d20, 0x0ada0,
        0x14b63, 0x09370, 0x049f8, 0x04970, 0x064b0, 0x168a6, 0x0ea50, 0x06b20, 0x1a6c4, 0x0aae0,
        0x092e0, 0x0d2e3, 0x0c960, 0x0d557, 0x0d4a0, 0x0da50, 0x05d55, 0x056a0, 0x0a6d0, 0x055d4,
        0x092d0, 0x0a9b8, 0x0a950, 0x0b4a0, 0x0b6a6, 0x0ad50, 0x055a0, 0x0aba4, 0x0a5b0, 0x052b0,
        0x0b273, 0x06930, 0x07337, 0x06aa0, 0x0ad50, 0x14b55, 0x04b60, 0x0a570, 0x054e4, 0x0d160,
        0x0e968, 0x0d520, 0x0daa0, 0x16aa6, 0x056d0, 0x04ae0, 0x0a9d4, 0x0a2d0, 0x0d150, 0x0f252,
        0x0d520,
    )

    private fun info(y: Int) = INFO[y - FIRST_YEAR]

    /** 该年闰几月，0 为无闰月。 */
    private fun leapMonth(y: Int) = info(y) and 0xf

    private fun monthDays(y: Int, m: Int) = if (info(y) and (0x10000 shr m) != 0) 30 else 29

    private fun leapDays(y: Int) =
        if (leapMonth(y) == 0) 0 else if (info(y) and 0x10000 != 0) 30 else 29

    private fun yearDays(y: Int) = (1..12).sumOf { monthDays(y, it) } + leapDays(y)

    /** 按年内顺序列出各月：(月, 是否闰月, 天数)，闰月紧跟在同名月之后。 */
    private fun months(y: Int): List<Triple<Int, Boolean, Int>> = buildList {
        for (m in 1..12) {
            add(Triple(m, false, monthDays(y, m)))
            if (leapMonth(y) == m) add(Triple(m, true, leapDays(y)))
        }
    }

    /** 公历 → 农历；超出 1900–2100 时为 null。 */
    fun solarToLunar(date: LocalDate): LunarDate? {
        var offset = ChronoUnit.DAYS.between(BASE, date)
        if (offset < 0) return null
        var y = FIRST_YEAR
        while (offset >= yearDays(y)) {
            offset -= yearDays(y)
            if (++y > LAST_YEAR) return null
        }
        for ((m, leap, days) in months(y)) {
            if (offset < days) return LunarDate(y, m, offset.toInt() + 1, leap)
            offset -= days
        }
        return null
    }

    /**
     * 农历某年的月日 → 公历。闰月生日在没有该闰月的年份按同名月过；
     * 日子超出当月天数（小月的三十）时取当月最后一天。
     */
    private fun lunarToSolar(y: Int, month: Int, day: Int, leap: Boolean): LocalDate? {
        if (y !in FIRST_YEAR..LAST_YEAR || month !in 1..12 || day !in 1..30) return null
        val useLeap = leap && leapMonth(y) == month
        var offset = (FIRST_YEAR until y).sumOf { yearDays(it).toLong() }
        for ((m, isLeap, days) in months(y)) {
            if (m == month && isLeap == useLeap) return BASE.plusDays(offset + minOf(day, days) - 1)
            offset += days
        }
        return null
    }

    /** 农历 month/day（leap = 闰月）在 [today] 当天或之后的下一次公历日期。 */
    fun nextLunarOccurrence(month: Int, day: Int, leap: Boolean, today: LocalDate): LocalDate? {
        val year = solarToLunar(today)?.year ?: return null
        for (y in year..year + 1) {
            val d = lunarToSolar(y, month, day, leap) ?: continue
            if (!d.isBefore(today)) return d
        }
        return null
    }
}
