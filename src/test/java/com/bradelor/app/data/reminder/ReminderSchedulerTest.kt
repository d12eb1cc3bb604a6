package com.bradelor.app.data.reminder

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.bradelor.app.data.SettingsStore
import com.bradelor.app.data.model.ReminderRecord
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class ReminderSchedulerTest {
    @Test fun alarmFiresNotificationThatOpensReminders() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val due = LocalDate.now().plusDays(10).toString()
        SettingsStore(ctx).setReminderRecords(listOf(ReminderRecord(id = "m1", title = "交水费", dueDate = due, remindDays = 1)))

        ReminderScheduler.scheduleAll(ctx)
        val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java)).scheduledAlarms
        assertEquals(1, alarms.size)

        // The alarm's broadcast reaches ReminderReceiver through its manifest entry.
        alarms[0].operation!!.send()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val posted = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, posted.size)
        assertEquals("⏰ 交水费", posted[0].extras.getString("android.title"))
        val open = shadowOf(posted[0].contentIntent).savedIntent
        assertEquals("bradelor://reminders", open.dataString)
    }
}
