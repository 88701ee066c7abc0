/*
 * Covers the refresh path end to end in Robolectric. Broadcasts reach SpielautomatWidgetProvider,
 * which schedules WorkManager work and an alarm; the worker calls ApiClient against a TestServer,
 * and the test reads the views last applied to the shadow AppWidgetManager. setUp binds WIDGET_ID
 * and stores the server URL and password, so every refresh sees a configured widget served QUOTES.
 * tearDown waits for pending one-time work before stopping the server, so no worker reaches a
 * closed port or runs into the next test.
 */
package org.talvevo.spielautomat.widget

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Die Jobs 2 bis 8: Home-Screen -> Provider -> WorkManager -> Worker -> ApiClient -> Widget. */
@RunWith(RobolectricTestRunner::class)
class WidgetJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(context)
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val server = TestServer()

    @Before
    fun setUp() {
        startWorkManager()
        server.body = QUOTES
        // Binding makes the widget ID known to the shadow manager, so the provider finds it and
        // getViewFor can return its views.
        shadowOf(manager).bindAppWidgetId(WIDGET_ID, ComponentName(context, SpielautomatWidgetProvider::class.java))
        WidgetPrefs.setBaseUrl(context, WIDGET_ID, server.url)
        WidgetPrefs.setPassword(context, WIDGET_ID, "geheim")
    }

    @After
    fun tearDown() {
        awaitRefreshes(context)
        server.close()
    }

    private fun deliver(action: String) = deliver(context, WIDGET_ID, action)

    private fun refresh() {
        deliver(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        awaitRefreshes(context)
    }

    private fun view(id: Int): View = shadowOf(manager).getViewFor(WIDGET_ID).findViewById(id)
    private fun text(id: Int) = (view(id) as TextView).text.toString()
    private fun color(id: Int) = (view(id) as TextView).currentTextColor
    private fun colorOf(res: Int) = context.getColor(res)
    /**
     * Only /api/widget requests count, so password checks do not move the number. The lock guards
     * against the handler thread appending while counting.
     */
    private fun widgetRequests() = synchronized(server.requests) { server.requests.count { it.first == "/api/widget" } }

    @Test
    fun enablingShowsQuotes() {
        val startedAt = System.currentTimeMillis()
        deliver(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
        awaitRefreshes(context)

        // The elapsed time shows that the first refresh after enabling takes at least 1500 ms to
        // complete.
        assertTrue(System.currentTimeMillis() - startedAt >= 1500)
        assertTrue(server.requests.contains("/api/widget" to "geheim"))
        assertEquals("DAX", text(R.id.label_1))
        // A bid of 12.5 is shown with a decimal comma and three decimals; 2.0 becomes "+2,0 %" in
        // the up colour, a null change becomes a dash in the dim colour, and the fourth row stays
        // empty because the server sent three quotes.
        assertEquals("12,500", text(R.id.price_1))
        assertEquals("+2,0 %", text(R.id.percent_1))
        assertEquals(colorOf(R.color.widget_up), color(R.id.percent_1))
        assertEquals("-0,5 %", text(R.id.percent_2))
        assertEquals(colorOf(R.color.widget_down), color(R.id.percent_2))
        assertEquals("–", text(R.id.percent_3))
        assertEquals(colorOf(R.color.widget_text_dim), color(R.id.percent_3))
        assertEquals(listOf("", "", ""), listOf(text(R.id.label_4), text(R.id.price_4), text(R.id.percent_4)))
        // 11:05 UTC ist im Januar 12:05 in Berlin.
        assertEquals("Stand 12:05", text(R.id.updated_text))
        // A colour of 0 means the status bar is transparent after a successful refresh.
        assertEquals(0, (view(R.id.status_bar).background as ColorDrawable).color)
    }

    @Test
    fun wideWidgetShowsHoldings() {
        server.body = FIVE_ROWS
        // The options broadcast for 180 dp is enough to start a refresh, and at this width the
        // holdings columns are filled.
        resize(context, WIDGET_ID, 180)
        awaitRefreshes(context)

        // currentValue 1234.6 is rounded to whole euros and profitLossValue 12.4 gets a sign,
        // while the Oel row, which has no holdings figures, shows a dash.
        assertEquals("1235 €", text(R.id.holding_value_1))
        assertEquals("+12 €", text(R.id.holding_pl_1))
        assertEquals(colorOf(R.color.widget_up), color(R.id.holding_pl_1))
        assertEquals("+1,0 %", text(R.id.holding_percent_1))
        assertEquals("-5 €", text(R.id.holding_pl_2))
        assertEquals(colorOf(R.color.widget_down), color(R.id.holding_pl_2))
        assertEquals("–", text(R.id.holding_value_3))
        // Nur vier Zeilen: die fuenfte Zeile des Servers bleibt weg.
        assertEquals("Vier", text(R.id.label_4))
    }

    @Test
    fun failedRefreshShowsWhyAndBlanksSlots() {
        // Filling the rows first proves that the failed refresh blanks them, rather than their
        // never having been filled.
        refresh()
        assertEquals("DAX", text(R.id.label_1))

        server.status = 401
        refresh()

        // The ApiException message for 401 takes the place of the timestamp.
        assertEquals("Passwort falsch - bitte in den Einstellungen neu eingeben", text(R.id.updated_text))
        for (id in listOf(R.id.label_1, R.id.price_1, R.id.percent_1, R.id.label_2, R.id.price_2, R.id.percent_2)) {
            assertEquals("", text(id))
        }
    }

    @Test
    fun refreshButtonFetchesAtOnceAndMovesAlarm() {
        refresh()
        // The alarm is cancelled first, so the alarm found afterwards can only come from the
        // button.
        AlarmScheduler.cancel(context)
        val before = widgetRequests()

        view(R.id.refresh_button).performClick()
        waitUntil { widgetRequests() > before }

        val alarm = alarms.nextScheduledAlarm!!
        val expected = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5)
        // The 5 s tolerance absorbs the time between the click and the check; the button sets the
        // next alarm five minutes from now.
        assertTrue(Math.abs(alarm.triggerAtMs - expected) < 5_000)
    }

    @Test
    fun enablingSchedulesAlarmAndKeepsPeriodicWork() {
        val expected = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(5)
        deliver(AppWidgetManager.ACTION_APPWIDGET_ENABLED)

        val alarm = alarms.nextScheduledAlarm!!
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertTrue(Math.abs(alarm.triggerAtMs - expected) < 5_000)
        // Besides the five-minute alarm, a single unique periodic request repeats every 15 minutes
        // and needs a network.
        val periodic = fallbackWork().single()
        assertEquals(TimeUnit.MINUTES.toMillis(15), periodic.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(NetworkType.CONNECTED, periodic.constraints.requiredNetworkType)

        deliver(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        // The same ID after a later update shows that the existing periodic work is kept, not
        // replaced.
        assertEquals(periodic.id, fallbackWork().single().id)
    }

    @Test
    fun alarmRefreshesAndSetsNextAlarm() {
        deliver(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
        awaitRefreshes(context)
        val first = alarms.nextScheduledAlarm!!
        val before = widgetRequests()

        // send() fires the alarm's PendingIntent as AlarmManager would; the refresh it starts sets
        // a later alarm.
        first.operation!!.send()
        waitUntil { widgetRequests() > before }

        assertTrue(alarms.nextScheduledAlarm!!.triggerAtMs > first.triggerAtMs)
    }

    @Test
    fun tapOnWidgetOpensSiteAsCustomTab() {
        refresh()

        // The click fires the root's PendingIntent, and Robolectric records the started activity.
        view(R.id.widget_root).performClick()

        val started = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(server.url, started.dataString)
        // The session extra marks the intent as a Custom Tab, and its toolbar uses widget_bg.
        assertTrue(started.hasExtra("android.support.customtabs.extra.SESSION"))
        assertEquals(colorOf(R.color.widget_bg), started.getIntExtra("android.support.customtabs.extra.TOOLBAR_COLOR", 0))
    }

    @Test
    fun removingWidgetsDropsSettingsAndLastStopsSchedule() {
        deliver(AppWidgetManager.ACTION_APPWIDGET_ENABLED)

        // Deleting one widget resets its settings to the defaults; only the disabled broadcast,
        // sent once the last widget is gone, stops the alarm and cancels the periodic work.
        deliver(AppWidgetManager.ACTION_APPWIDGET_DELETED)
        assertEquals(WidgetPrefs.DEFAULT_BASE_URL, WidgetPrefs.getBaseUrl(context, WIDGET_ID))
        assertEquals("YOUR_PASSWORD", WidgetPrefs.getPassword(context, WIDGET_ID))

        deliver(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
        assertNull(alarms.nextScheduledAlarm)
        assertEquals(WorkInfo.State.CANCELLED, fallbackWork().single().state)
    }

    private fun fallbackWork() =
        WorkManager.getInstance(context).getWorkInfosForUniqueWork("spielautomat_widget_fallback_refresh").get()

    private companion object {
        const val WIDGET_ID = 1
        const val QUOTES = """{"quotes": [
            {"shortLabel": "DAX", "bid": 12.5, "changePercent": 2.0,
             "currentValue": 1234.6, "profitLossValue": 12.4, "profitLossPercent": 1.0},
            {"shortLabel": "Gold", "bid": 2.25, "changePercent": -0.5,
             "currentValue": 500.0, "profitLossValue": -5.0, "profitLossPercent": -1.0},
            {"shortLabel": "Oel", "bid": 80.0, "changePercent": null}
            ], "holdingsAvailable": true, "updatedAt": "2026-01-15T11:05:00Z"}"""
        // Replacing the array's closing bracket adds Vier and Fuenf as fourth and fifth quotes.
        val FIVE_ROWS = QUOTES.replace(
            "], \"holdingsAvailable\"",
            """, {"shortLabel": "Vier", "bid": 1.0}, {"shortLabel": "Fuenf", "bid": 1.0}], "holdingsAvailable"""",
        )
    }
}
