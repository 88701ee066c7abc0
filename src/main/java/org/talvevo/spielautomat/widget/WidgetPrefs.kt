/*
 * Keeps each widget's base URL and password in one private SharedPreferences file. Each key is a
 * prefix plus the widget id, so instances never share values; for example, widget 7's URL sits
 * under "base_url_7". The getters return defaults when nothing is stored, and remove clears both
 * keys for one id. Writes use apply, which commits in memory at once and writes to disk in the
 * background.
 */
package org.talvevo.spielautomat.widget

import android.content.Context

object WidgetPrefs {

    const val DEFAULT_BASE_URL = "https://quotes.example"

    private const val PREFS_NAME = "spielautomat_widget_prefs"
    private const val BASE_URL_KEY_PREFIX = "base_url_"
    private const val PASSWORD_KEY_PREFIX = "password_"

    fun getBaseUrl(context: Context, widgetId: Int): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // The elvis only satisfies the nullable return type; a missing key already yields the
        // default.
        return prefs.getString(BASE_URL_KEY_PREFIX + widgetId, DEFAULT_BASE_URL) ?: DEFAULT_BASE_URL
    }

    fun setBaseUrl(context: Context, widgetId: Int, baseUrl: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(BASE_URL_KEY_PREFIX + widgetId, baseUrl.trimEnd('/')).apply()
    }

    fun getPassword(context: Context, widgetId: Int): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(PASSWORD_KEY_PREFIX + widgetId, "YOUR_PASSWORD") ?: "YOUR_PASSWORD"
    }

    fun setPassword(context: Context, widgetId: Int, password: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putString(PASSWORD_KEY_PREFIX + widgetId, password).apply()
    }

    fun remove(context: Context, widgetId: Int) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .remove(BASE_URL_KEY_PREFIX + widgetId)
            .remove(PASSWORD_KEY_PREFIX + widgetId)
            .apply()
    }
}
