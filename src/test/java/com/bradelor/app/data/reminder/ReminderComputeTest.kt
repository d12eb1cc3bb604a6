package com.bradelor.app.data.reminder

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bradelor.app.data.model.ReminderRecord
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class ReminderComputeTest {
    private fun birthday(b: String, lunar: Boolean, leap: Boolean = false) =
        ReminderRecord(id = "r", kind = "birthday", member = "妈妈", birthday = b,
            calendar = if (lunar) "lunar" else "solar", leapMonth = leap, remindDays = 7)

    @Test fun lunarBirthdayNextDate() {
        // 八月十五 of 2025 is 2025-10-06; the age counts lunar years.
        val e = ReminderCompute.effective(birthday("1990-08-15", lunar = true), LocalDate.of(2025, 1, 1))
        assertEquals("2025-10-06", e.date)
        assertEquals(35, e.yearsOld)
        // Born in 闰二月 2023 (from 2023-03-22); 2024 has no leap second month, so 二月初一 (2024-03-10) counts.
        assertEquals("2023-03-22", ReminderCompute.effective(birthday("2023-02-01", true, leap = true), LocalDate.of(2023, 3, 1)).date)
        assertEquals("2024-03-10", ReminderCompute.effective(birthday("2023-02-01", true, leap = true), LocalDate.of(2023, 4, 1)).date)
        assertEquals(LunarDate(2024, 2, 1, false), LunarCalendar.solarToLunar(LocalDate.of(2024, 3, 10)))
    }

    @Test fun feb29BirthdayInCommonYear() {
        val e = ReminderCompute.effective(birthday("2000-02-29", lunar = false), LocalDate.of(2025, 2, 1))
        assertEquals("2025-03-01", e.date)
        assertEquals(28, e.daysLeft)
        assertEquals(25, e.yearsOld)
    }
}
