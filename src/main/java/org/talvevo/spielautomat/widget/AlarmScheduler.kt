/*
 * Schedules and cancels a single inexact wake-up broadcast to SpielautomatWidgetProvider, which
 * reacts by refreshing and calling scheduleNext again, so the alarms form a chain. Both
 * scheduleNext and cancel rebuild the same PendingIntent through pendingIntent, and that shared
 * identity is what lets a new alarm replace the pending one and lets cancel find it.
 */
package org.talvevo.spielautomat.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import java.util.concurrent.TimeUnit

/**
 * Plant den naechsten Widget-Refresh ueber AlarmManager. Der Broadcast geht
 * explizit an SpielautomatWidgetProvider.
 */
object AlarmScheduler {

    const val ACTION_ALARM_REFRESH =
        "org.talvevo.spielautomat.widget.ACTION_ALARM_REFRESH"

    private const val REFRESH_INTERVAL_MINUTES = 5L
    private const val REQUEST_CODE = 1001

    /**
     * The same request code, action and explicit component on every call give an equal
     * PendingIntent, and FLAG_UPDATE_CURRENT reuses it instead of creating a second alarm target.
     */
    private fun pendingIntent(context: Context): PendingIntent {
        val intent = Intent(ACTION_ALARM_REFRESH).apply {
            component = ComponentName(context, SpielautomatWidgetProvider::class.java)
        }
        return PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * Setzt einen Alarm fuer "jetzt + X Minuten" ueber setAndAllowWhileIdle
     * (kein exakter Alarm).
     */
    fun scheduleNext(context: Context, minutesFromNow: Long = REFRESH_INTERVAL_MINUTES) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Wall-clock trigger time: the default of 5 minutes adds 300000 ms to the current time,
        // and RTC_WAKEUP wakes the device when it is reached.
        val triggerAt = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(minutesFromNow)
        alarmManager.setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            triggerAt,
            pendingIntent(context),
        )
    }

    fun cancel(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent(context))
    }
}
