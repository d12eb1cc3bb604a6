package com.bradelor.app.data.reminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** 提醒闹钟到点：发通知，再重排全部闹钟（生日滚到下一年）。 */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        intent.getStringExtra(ReminderScheduler.EXTRA_ID)?.let { ReminderScheduler.notifyNow(context, it) }
        ReminderScheduler.scheduleAll(context)
    }
}
