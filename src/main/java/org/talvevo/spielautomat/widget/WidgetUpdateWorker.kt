/*
 * Refreshes each placed instance of the widget from a background worker. For every widget id it
 * picks a compact or extended layout from the reported width, wires the tap and refresh intents,
 * tints the status bar and fetches data off the main thread. It then fills in the quote rows, or
 * shows an error. One RemoteViews object is pushed twice per widget: first with the updating tint,
 * then with the results and a transparent bar, so the tint stays visible for at least a fixed
 * minimum time. Base URL and password are read from WidgetPrefs per widget id.
 */
package org.talvevo.spielautomat.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.widget.RemoteViews
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

class WidgetUpdateWorker(
    private val appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val manager = AppWidgetManager.getInstance(appContext)
        val componentName = ComponentName(appContext, SpielautomatWidgetProvider::class.java)
        val widgetIds = manager.getAppWidgetIds(componentName)
        // No widgets are placed for this provider, so the work succeeds without doing anything.
        if (widgetIds.isEmpty()) return Result.success()

        for (appWidgetId in widgetIds) {
            // Widgets are handled one after another, and each waits out its own minimum flash, so
            // three widgets with fast fetches take at least 4.5 s in total.
            updateOne(manager, appWidgetId)
        }
        return Result.success()
    }

    private suspend fun updateOne(manager: AppWidgetManager, appWidgetId: Int) {
        val baseUrl = WidgetPrefs.getBaseUrl(appContext, appWidgetId)
        val password = WidgetPrefs.getPassword(appContext, appWidgetId)

        val extended = isExtendedSize(manager, appWidgetId)
        val layoutId = if (extended) R.layout.widget_layout_extended else R.layout.widget_layout
        val views = RemoteViews(appContext.packageName, layoutId)
        // Click intents are set before the first push so the widget stays tappable while it is
        // updating.
        setClickIntents(views, baseUrl, appWidgetId)

        // Statusleiste waehrend der Aktualisierung einfaerben
        views.setInt(R.id.status_bar, "setBackgroundColor", updatingColor())
        // First push, which shows only the updating tint; the fetched data is added to the same
        // views object afterwards.
        manager.updateAppWidget(appWidgetId, views)

        val startedAt = System.currentTimeMillis()
        // The fetch runs on the IO dispatcher, and runCatching turns any exception it throws into
        // a failure result instead of letting it escape doWork.
        val result = withContext(Dispatchers.IO) {
            runCatching { ApiClient.fetchWidgetData(baseUrl, password) }
        }

        result
            .onSuccess { data ->
                renderRows(views, data, extended)
                // The timestamp is only written on success; on failure the same text view shows
                // the error message instead.
                renderUpdatedAt(views, data)
            }
            .onFailure { err ->
                renderError(views, extended, err.message)
            }

        // Warten bis zur Mindestdauer erreicht ist
        val elapsed = System.currentTimeMillis() - startedAt
        // If the fetch took 400 ms, the widget waits another 1100 ms; if it took 2000 ms,
        // remaining is negative and there is no wait.
        val remaining = MIN_UPDATING_FLASH_MS - elapsed
        if (remaining > 0) delay(remaining)

        // Hintergrund zuruecksetzen
        views.setInt(R.id.status_bar, "setBackgroundColor", Color.TRANSPARENT)
        // Second push, which carries the rendered rows or error together with the cleared tint,
        // because all setters accumulate on the same views object.
        manager.updateAppWidget(appWidgetId, views)
    }

    /**
     * Background color used for the status bar while a fetch is in progress.
     */
    private fun updatingColor(): Int =
        ContextCompat.getColor(appContext, R.color.widget_updating_bg)

    private fun isExtendedSize(manager: AppWidgetManager, appWidgetId: Int): Boolean {
        val opts = manager.getAppWidgetOptions(appWidgetId)
        val minWidthDp = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0)
        // A missing width option defaults to 0, which selects the compact layout; 180 dp or more
        // selects extended, 179 dp stays compact.
        return minWidthDp >= EXTENDED_MIN_WIDTH_DP
    }

    private fun setClickIntents(views: RemoteViews, baseUrl: String, appWidgetId: Int) {
        val widgetBg = ContextCompat.getColor(appContext, R.color.widget_bg)
        // The Custom Tab toolbar uses the widget background color.
        val customTabsIntent = CustomTabsIntent.Builder()
            .setDefaultColorSchemeParams(
                CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(widgetBg)
                    .build()
            )
            .build()
        // Putting the base URL on the tab's intent makes a tap open that widget's server page in a
        // Custom Tab.
        customTabsIntent.intent.data = Uri.parse(baseUrl)
        // Using the widget id as request code keeps a separate PendingIntent per widget, so
        // FLAG_UPDATE_CURRENT only replaces that widget's URL and does not overwrite the others'.
        val openAppIntent = PendingIntent.getActivity(
            appContext,
            appWidgetId,
            customTabsIntent.intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        views.setOnClickPendingIntent(R.id.widget_root, openAppIntent)

        // The explicit component sends the broadcast straight to the provider, and the widget id
        // extra tells it which widget to refresh.
        val refreshIntent = Intent(SpielautomatWidgetProvider.ACTION_MANUAL_REFRESH).apply {
            component = ComponentName(appContext, SpielautomatWidgetProvider::class.java)
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
        val refreshPendingIntent = PendingIntent.getBroadcast(
            appContext,
            appWidgetId,
            refreshIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        views.setOnClickPendingIntent(R.id.refresh_button, refreshPendingIntent)
    }

    private fun renderRows(views: RemoteViews, data: WidgetData, extended: Boolean) {
        // There are exactly four slots: rows past the fourth are ignored, and missing rows blank
        // their slot, so two rows leave slots 3 and 4 empty.
        QUOTE_IDS.forEachIndexed { index, (labelId, priceId, percentId) ->
            val row = data.rows.getOrNull(index)
            if (row == null) {
                views.setTextViewText(labelId, "")
                views.setTextViewText(priceId, "")
                views.setTextViewText(percentId, "")
                return@forEachIndexed
            }
            views.setTextViewText(labelId, row.label)
            // The German locale gives a comma decimal, for example 1.2 becomes "1,200".
            views.setTextViewText(priceId, String.format(Locale.GERMANY, "%.3f", row.bid))
            setPercentText(views, percentId, row.changePercent)

            if (extended) {
                // HOLDING_IDS is indexed in parallel with QUOTE_IDS, so both lists must have the
                // same length.
                val (valueId, plId, holdingPercentId) = HOLDING_IDS[index]
                val valueText = row.holdingValue?.let {
                    // No decimals and no grouping, so 1234.6 becomes "1235 €"; a null value shows
                    // a dash.
                    String.format(Locale.GERMANY, "%.0f €", it)
                } ?: "–"
                views.setTextViewText(valueId, valueText)
                setEuroPlText(views, plId, row.holdingPl)
                setPercentText(views, holdingPercentId, row.holdingPercent)
            }
        }
    }

    /**
     * A null value shows a dim dash. Otherwise zero and gains get an explicit plus and the up
     * color, while losses keep the minus from formatting: -12.4 becomes "-12 €".
     */
    private fun setEuroPlText(views: RemoteViews, viewId: Int, value: Double?) {
        if (value == null) {
            views.setTextViewText(viewId, "–")
            views.setTextColor(viewId, ContextCompat.getColor(appContext, R.color.widget_text_dim))
            return
        }
        val sign = if (value >= 0) "+" else ""
        val text = String.format(Locale.GERMANY, "$sign%.0f €", value)
        views.setTextViewText(viewId, text)
        val color = if (value >= 0) R.color.widget_up else R.color.widget_down
        views.setTextColor(viewId, ContextCompat.getColor(appContext, color))
    }

    /**
     * Same rules as setEuroPlText with one decimal and a literal percent sign: 2.34 becomes "+2,3
     * %", and -1.26 becomes "-1,3 %".
     */
    private fun setPercentText(views: RemoteViews, viewId: Int, percent: Double?) {
        if (percent == null) {
            views.setTextViewText(viewId, "–")
            views.setTextColor(viewId, ContextCompat.getColor(appContext, R.color.widget_text_dim))
            return
        }
        val sign = if (percent >= 0) "+" else ""
        val text = String.format(Locale.GERMANY, "$sign%.1f %%", percent)
        views.setTextViewText(viewId, text)
        val color = if (percent >= 0) R.color.widget_up else R.color.widget_down
        views.setTextColor(viewId, ContextCompat.getColor(appContext, color))
    }

    private fun renderUpdatedAt(views: RemoteViews, data: WidgetData) {
        val updatedAt = data.updatedAt
        val text = if (updatedAt != null) {
            // The zone is fixed to Europe/Berlin, so the time shown does not follow the device's
            // time zone.
            val formatter = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.of("Europe/Berlin"))
            appContext.getString(R.string.widget_updated_at, formatter.format(updatedAt))
        } else {
            ""
        }
        views.setTextViewText(R.id.updated_text, text)
    }

    private fun renderError(views: RemoteViews, extended: Boolean, message: String?) {
        // The exception's message is shown when there is one; otherwise the generic error string
        // is used.
        val text = message ?: appContext.getString(R.string.widget_error)
        views.setTextViewText(R.id.updated_text, text)
        // All four slots are blanked, and the holding columns too when the extended layout is in
        // use, so no stale prices remain next to the error.
        QUOTE_IDS.forEachIndexed { index, (labelId, priceId, percentId) ->
            views.setTextViewText(labelId, "")
            views.setTextViewText(priceId, "")
            views.setTextViewText(percentId, "")
            if (extended) {
                val (valueId, plId, holdingPercentId) = HOLDING_IDS[index]
                views.setTextViewText(valueId, "")
                views.setTextViewText(plId, "")
                views.setTextViewText(holdingPercentId, "")
            }
        }
    }

    companion object {
        /**
         * This is the minimum widget width in dp at which the extended layout with holding columns
         * is used.
         */
        private const val EXTENDED_MIN_WIDTH_DP = 180
        /**
         * The list position matches the row index in WidgetData.rows, which maps each row to a
         * fixed slot in both layouts.
         */
        private val QUOTE_IDS = listOf(
            Triple(R.id.label_1, R.id.price_1, R.id.percent_1),
            Triple(R.id.label_2, R.id.price_2, R.id.percent_2),
            Triple(R.id.label_3, R.id.price_3, R.id.percent_3),
            Triple(R.id.label_4, R.id.price_4, R.id.percent_4),
        )
        private val HOLDING_IDS = listOf(
            Triple(R.id.holding_value_1, R.id.holding_pl_1, R.id.holding_percent_1),
            Triple(R.id.holding_value_2, R.id.holding_pl_2, R.id.holding_percent_2),
            Triple(R.id.holding_value_3, R.id.holding_pl_3, R.id.holding_percent_3),
            Triple(R.id.holding_value_4, R.id.holding_pl_4, R.id.holding_percent_4),
        )
        // Mindestanzeigedauer fuer den "aktualisiere..."-Zustand
        private const val MIN_UPDATING_FLASH_MS = 1500L
    }
}
