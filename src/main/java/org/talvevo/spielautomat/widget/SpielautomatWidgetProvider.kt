/*
 * Home-screen widget receiver that keeps refreshes running through three paths: a one-time
 * WidgetUpdateWorker run for immediate updates, a five-minute alarm chain through AlarmScheduler,
 * and a 15-minute periodic WorkManager job that needs a network connection. Placing or updating
 * widgets starts all three, manual and alarm broadcasts re-run the worker and re-arm the alarm,
 * and disabling the last widget cancels the periodic job and the alarm. Deleted widget IDs also
 * drop their stored preferences.
 */
package org.talvevo.spielautomat.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

class SpielautomatWidgetProvider : AppWidgetProvider() {

    /**
     * Both custom actions are handled here without calling super; every other action goes through
     * super, which dispatches to the overrides below.
     */
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_MANUAL_REFRESH -> {
                // Sofort neu abholen + wieder einen Wecker auf 5 Minuten;
                // ersetzt den vorigen Alarm (gleiches PendingIntent).
                triggerImmediateRefresh(context)
                // Re-arming here keeps the alarm chain alive, because setAndAllowWhileIdle fires
                // once and does not repeat.
                AlarmScheduler.scheduleNext(context)
            }
            AlarmScheduler.ACTION_ALARM_REFRESH -> {
                // Sofort neu abholen und den naechsten 5-Minuten-Alarm planen;
                // die periodische Fallback-Work bleibt als Sicherheitsnetz bestehen.
                triggerImmediateRefresh(context)
                AlarmScheduler.scheduleNext(context)
            }
            else -> super.onReceive(context, intent)
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        // Fallback-Periodic-Work (Sicherheitsnetz alle 15 Minuten) und Alarm
        // planen, dann direkt anstossen.
        startRefreshCycle(context)
    }

    override fun onEnabled(context: Context) {
        startRefreshCycle(context)
    }

    override fun onDisabled(context: Context) {
        stopRefreshCycle(context)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        // A resize only triggers a worker run and leaves the alarm and the periodic schedule
        // unchanged.
        triggerImmediateRefresh(context)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Only per-widget preferences are removed; the refresh cycle keeps running until
        // onDisabled.
        appWidgetIds.forEach { WidgetPrefs.remove(context, it) }
    }

    companion object {
        const val ACTION_MANUAL_REFRESH =
            "org.talvevo.spielautomat.widget.ACTION_MANUAL_REFRESH"

        private const val FALLBACK_WORK_NAME = "spielautomat_widget_fallback_refresh"
        private const val FALLBACK_INTERVAL_MINUTES = 15L

        private fun triggerImmediateRefresh(context: Context) {
            // Each call enqueues a separate unnamed request, so rapid triggers queue several
            // worker runs.
            val request = OneTimeWorkRequestBuilder<WidgetUpdateWorker>().build()
            WorkManager.getInstance(context).enqueue(request)
        }

        private fun scheduleFallbackWork(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            // 15 minutes is WorkManager's minimum periodic interval.
            val request = PeriodicWorkRequestBuilder<WidgetUpdateWorker>(
                FALLBACK_INTERVAL_MINUTES,
                TimeUnit.MINUTES,
            ).setConstraints(constraints).build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                FALLBACK_WORK_NAME,
                // KEEP: eine bereits geplante Fallback-Work wird bei erneutem
                // Aufruf nicht zurueckgesetzt, sondern laeuft weiter.
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }

        private fun startRefreshCycle(context: Context) {
            // The fallback job is set up first, then the alarm, then the immediate run;
            // scheduleNext replaces any pending alarm, so repeated onUpdate calls do not stack
            // alarms.
            scheduleFallbackWork(context)
            // Den Alarm-Zyklus neu anstossen; ein noch gueltiger Alarm wird
            // dabei ersetzt.
            AlarmScheduler.scheduleNext(context)
            triggerImmediateRefresh(context)
        }

        private fun stopRefreshCycle(context: Context) {
            // Both cancellations match by the same unique work name and the same PendingIntent
            // that were used when scheduling.
            WorkManager.getInstance(context).cancelUniqueWork(FALLBACK_WORK_NAME)
            AlarmScheduler.cancel(context)
        }
    }
}
