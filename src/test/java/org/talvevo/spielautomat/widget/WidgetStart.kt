/*
 * Plays one widget's life against a running quotes server named by the system properties
 * widget.url and widget.password, and prints what the widget shows instead of asserting. It
 * configures the widget through WidgetConfigActivity, then enables it, presses refresh, resizes
 * it, taps it, fires the alarm and removes it. All of this runs in one Robolectric application,
 * and the steps after configuration run only if the activity closed with RESULT_OK.
 */
package org.talvevo.spielautomat.widget

import android.app.Activity
import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.work.WorkManager
import java.time.Instant
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Der Start: spielt den Home-Screen fuer ein Widget gegen einen laufenden Kursserver und druckt,
 * was ein Mensch saehe. Nicht Teil des normalen Testlaufs; der Aufruf steht im README.
 */
@RunWith(RobolectricTestRunner::class)
class WidgetStart {
    private val context = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(context)
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))

    @Test
    fun run() {
        startWorkManager()
        shadowOf(manager).bindAppWidgetId(ID, ComponentName(context, SpielautomatWidgetProvider::class.java))
        println("Widget $ID hinzugefuegt")

        val intent = Intent(context, WidgetConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID)
        val config = Robolectric.buildActivity(WidgetConfigActivity::class.java, intent).setup().get()
        // A missing property leaves the field empty.
        config.findViewById<EditText>(R.id.edit_base_url).setText(System.getProperty("widget.url", ""))
        config.findViewById<EditText>(R.id.edit_password).setText(System.getProperty("widget.password", ""))
        config.findViewById<Button>(R.id.button_save).performClick()
        val status = config.findViewById<TextView>(R.id.text_password_status)
        // A rejected password leaves the activity open with a new message, so the wait also ends
        // when the status changes from the checking text; without that it would time out after 20
        // s.
        waitUntil { config.isFinishing || status.text != context.getString(R.string.config_checking) }
        val closedOk = config.isFinishing && shadowOf(config).resultCode == Activity.RESULT_OK
        println("Einrichten: \"${status.text}\", " + if (closedOk) "geschlossen mit RESULT_OK" else "bleibt offen")
        if (!closedOk) return

        // Enabling starts the first refresh and the alarm, and show waits for that refresh to
        // finish.
        deliver(context, ID, AppWidgetManager.ACTION_APPWIDGET_ENABLED)
        show("Widget")

        shadowOf(manager).getViewFor(ID).findViewById<Button>(R.id.refresh_button).performClick()
        // The !! fails the run if the refresh button scheduled no alarm.
        show("Nach Tippen auf Aktualisieren, naechster Alarm ${Instant.ofEpochMilli(alarms.nextScheduledAlarm!!.triggerAtMs)}")

        resize(context, ID, 250)
        show("Breit (250 dp)")

        shadowOf(manager).getViewFor(ID).findViewById<View>(R.id.widget_root).performClick()
        println("Tippen aufs Widget oeffnet ${shadowOf(context).nextStartedActivity.dataString}")

        // This fires the alarm's PendingIntent as AlarmManager would.
        alarms.nextScheduledAlarm!!.operation!!.send()
        show("Nach dem Alarm")

        deliver(context, ID, AppWidgetManager.ACTION_APPWIDGET_DELETED)
        deliver(context, ID, AppWidgetManager.ACTION_APPWIDGET_DISABLED)
        val periodic = WorkManager.getInstance(context)
            .getWorkInfosForUniqueWork("spielautomat_widget_fallback_refresh").get().map { it.state }
        // After removal the URL is back at the default; the alarm should print as null and the
        // periodic work as cancelled.
        println("Entfernt: URL ${WidgetPrefs.getBaseUrl(context, ID)} (Vorgabe), Alarm ${alarms.nextScheduledAlarm}, periodische Arbeit $periodic")
    }

    /** Laesst die anstehende Arbeit laufen und druckt jeden Text des Widgets. */
    private fun show(title: String) {
        awaitRefreshes(context)
        val view = shadowOf(manager).getViewFor(ID)
        // Each view ID is looked up by name on R.id. A view missing from the current layout gives
        // null, which mapNotNull drops, so a narrow widget prints no holdings columns.
        fun text(name: String) = view.findViewById<TextView?>(R.id::class.java.getField(name).getInt(null))?.text
        println("$title: ${text("updated_text")}")
        for (row in 1..4) {
            val cells = listOf("label", "price", "percent", "holding_value", "holding_pl", "holding_percent")
            println("  " + cells.mapNotNull { text("${it}_$row") }.joinToString(" | "))
        }
    }

    private companion object {
        const val ID = 1
    }
}
