/*
 * Schedules one wake-up alarm per stored reminder and turns each firing into a system
 * notification. scheduleAll reads records from SettingsStore and asks ReminderCompute for each
 * next trigger time. It registers a broadcast PendingIntent keyed by the reminder id, cancels
 * alarms for ids saved by the previous run but not scheduled now, and saves the new id set. When
 * an alarm fires, notifyNow looks the record up by id, builds text from its effective due date and
 * posts a notification that opens the reminders screen.
 */
package com.bradelor.app.data.reminder

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import com.bradelor.app.data.SettingsStore
import com.bradelor.app.data.model.EffectiveDue
import com.bradelor.app.data.model.ReminderRecord
import java.time.LocalDate
import java.time.ZonedDateTime

/**
 * 精确闹钟调度。
 *
 * 每条提醒按 [ReminderCompute.nextTriggerAt] 排一个 [android.app.AlarmManager]，到点触发
 * [ReminderReceiver] 发系统通知；点击通知打开应用。重排覆盖旧调度、清理已移除的提醒。
 *
 * Android 12+ 无精确闹钟权限时降级为非精确闹钟。
 */
object ReminderScheduler {

    /** 通知渠道（生日 / 备忘提醒）。 */
    private const val CHANNEL_ID = "birthday_reminders"

    private const val ACTION_REMINDER = "com.bradelor.app.REMINDER_FIRE"
    const val EXTRA_ID = "reminder_id"
    private const val NOTIF_ID_BASE = 8200

    /**
     * Below API 31 exact alarms need no runtime grant, so true is returned without asking
     * AlarmManager.
     */
    private fun canExact(ctx: Context): Boolean =
        if (Build.VERSION.SDK_INT >= 31) {
            (ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).canScheduleExactAlarms()
        } else true

    /**
     * The request code and data URI both derive from the id, so the same id rebuilds a matching
     * PendingIntent. FLAG_UPDATE_CURRENT lets a reschedule reuse it, and a later cancel can find
     * it from the id alone.
     */
    private fun pending(ctx: Context, id: String): PendingIntent {
        val intent = Intent(ctx, ReminderReceiver::class.java).apply {
            action = ACTION_REMINDER
            data = Uri.parse("bradelor://reminder/$id")   // 让每条的 PendingIntent 唯一，便于单独取消
            putExtra(EXTRA_ID, id)
        }
        return PendingIntent.getBroadcast(
            ctx, id.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /** 重排全部提醒：为每条排下一次闹钟，并取消已不存在提醒的旧闹钟。 */
    fun scheduleAll(ctx: Context) {
        // Without an AlarmManager nothing is scheduled and the saved id set is left untouched.
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val store = SettingsStore(ctx)
        val records = store.reminderRecords()
        val now = ZonedDateTime.now()
        val scheduledIds = mutableSetOf<String>()
        for (rec in records) {
            // Records with no next trigger are skipped, so they stay out of scheduledIds and any
            // old alarm for them is cancelled below.
            val at = ReminderCompute.nextTriggerAt(rec, now) ?: continue
            val pi = pending(ctx, rec.id)
            try {
                if (canExact(ctx)) {
                    am.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP, at.toInstant().toEpochMilli(), pi)
                } else {
                    am.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP, at.toInstant().toEpochMilli(), pi)
                }
                // An id counts as scheduled only if the alarm call did not throw
                // SecurityException.
                scheduledIds.add(rec.id)
            } catch (e: SecurityException) {
                Log.w("ReminderSched", "无法排程 ${rec.id}", e)
            }
        }
        // 清理本次未排上的提醒的旧闹钟（活 id 集合外的）
        val stale = store.scheduledReminderIds() - scheduledIds
        for (id in stale) {
            // runCatching keeps one failing cancel from stopping the cleanup and the save that
            // follows.
            runCatching { am.cancel(pending(ctx, id)) }
        }
        // The next run diffs against this set, so it must list exactly the alarms registered now.
        store.setScheduledReminderIds(scheduledIds)
        Log.d("ReminderSched", "已重排 ${scheduledIds.size} 条提醒（共 ${records.size} 条记录，清理 ${stale.size} 个残留闹钟）")
    }

    /** 创建通知渠道（幂等）。 */
    fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        val ch = NotificationChannel(CHANNEL_ID, "提醒", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "备忘录到期与家人生日的提醒"
            enableVibration(true)
        }
        nm.createNotificationChannel(ch)
    }

    /** 闹钟触发：发一条通知。 */
    fun notifyNow(ctx: Context, id: String) {
        // The record is reloaded by id, so a reminder removed after scheduling posts nothing.
        val rec = SettingsStore(ctx).reminderRecords().find { it.id == id } ?: return
        // Notification.Builder below targets CHANNEL_ID, so the channel is ensured first; creating
        // it again is harmless.
        ensureChannel(ctx)
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

        val eff = ReminderCompute.effective(rec)
        val whenText = ReminderCompute.whenText(eff.daysLeft)
        val title: String
        val text: String
        if (rec.isBirthday) {
            val name = rec.member.trim().ifBlank { rec.title.trim() }
            title = "🎂 $name 的生日到了"
            val age = eff.yearsOld?.let { "，满 $it 岁" } ?: ""
            // On the day itself the body names the birthday; otherwise it shows date and
            // countdown, and the age suffix appears only when yearsOld is known.
            text = if (eff.daysLeft == 0) "今天是 $name 的生日$age"
                   else "$name 的生日：${eff.date ?: ""}（$whenText）$age"
        } else {
            title = "⏰ ${rec.title}"
            // A non-blank note is appended after a separator.
            text = (if (whenText == "今天") "今天到期" else "到期日 ${eff.date ?: ""}（$whenText）")
                .let { if (rec.note.isBlank()) it else "$it · ${rec.note}" }
        }

        val launch = Intent(Intent.ACTION_VIEW, Uri.parse("bradelor://reminders"))
            .setPackage(ctx.packageName).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        // id.hashCode() + 1 keeps this request code apart from the alarm's code for the same id.
        val contentPI = PendingIntent.getActivity(
            ctx, id.hashCode() + 1, launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notif = Notification.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(contentPI)
            .build()
        // Reusing the id-derived number makes a repeat post for one reminder replace its earlier
        // notification.
        runCatching { nm.notify(NOTIF_ID_BASE + id.hashCode(), notif) }
    }

    /** 当前是否能发通知（Android 13+ 看通知是否启用）。 */
    fun canPost(ctx: Context): Boolean {
        if (Build.VERSION.SDK_INT < 33) return true
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            ?: return false
        return nm.areNotificationsEnabled()
    }

    /** 单条提醒的预览文案（不真正入队）。 */
    fun previewText(rec: ReminderRecord, today: LocalDate = LocalDate.now()): Pair<String, String> {
        // Takes today explicitly, so callers can preview against any date; the body leaves out age
        // and note.
        val eff = ReminderCompute.effective(rec, today)
        val whenText = ReminderCompute.whenText(eff.daysLeft)
        return if (rec.isBirthday) {
            val name = rec.member.trim().ifBlank { rec.title.trim() }
            "🎂 $name 的生日到了" to "$name：${eff.date ?: ""}（$whenText）"
        } else {
            "⏰ ${rec.title}" to (
                if (whenText == "今天") "今天到期" else "到期日 ${eff.date ?: ""}（$whenText）")
        }
    }
}
