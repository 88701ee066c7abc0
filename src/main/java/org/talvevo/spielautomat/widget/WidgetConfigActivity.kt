/*
 * Lets the user set a base URL and password for one home-screen widget, checks the password
 * against the server off the main thread, then stores both settings and hands the widget id back
 * to the host. The result starts as cancelled, and only saveAndClose turns it into RESULT_OK. A
 * wrong or rate-limited password keeps the screen open with a message, while a network error still
 * saves. Saving also queues a one-time WidgetUpdateWorker run. Pending checks belong to a scope
 * that onDestroy cancels.
 */
package org.talvevo.spielautomat.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class WidgetConfigActivity : Activity() {

    private var widgetId: Int = AppWidgetManager.INVALID_APPWIDGET_ID
    /**
     * Main dispatcher, so UI updates after the IO call run on the main thread; the Job lets
     * onDestroy cancel every launched check at once.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set before anything else so that leaving by back or finish without saving reports a
        // cancelled configuration to the widget host.
        setResult(RESULT_CANCELED)
        setContentView(R.layout.activity_widget_config)

        widgetId = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        )

        // Without an id there is no widget to configure, so the activity ends with the cancelled
        // result already set.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        val baseUrlEdit = findViewById<EditText>(R.id.edit_base_url)
        // For a new widget the prefs return their defaults, so the fields are never empty on first
        // open.
        baseUrlEdit.setText(WidgetPrefs.getBaseUrl(this, widgetId))

        val passwordEdit = findViewById<EditText>(R.id.edit_password)
        passwordEdit.setText(WidgetPrefs.getPassword(this, widgetId))

        val passwordStatus = findViewById<TextView>(R.id.text_password_status)
        val saveButton = findViewById<Button>(R.id.button_save)

        findViewById<TextView>(R.id.text_version).text = "v${BuildConfig.VERSION_NAME}"

        saveButton.setOnClickListener {
            // A blank or whitespace-only entry such as "  " becomes DEFAULT_BASE_URL; the password
            // below is kept untrimmed.
            val baseUrl =
                baseUrlEdit.text.toString().trim().ifBlank { WidgetPrefs.DEFAULT_BASE_URL }
            val password = passwordEdit.text.toString()
            // Disabled so a second tap cannot start a parallel check while one is running.
            saveButton.isEnabled = false
            passwordStatus.text = getString(R.string.config_checking)

            scope.launch {
                val result = withContext(Dispatchers.IO) { ApiClient.checkPassword(baseUrl, password) }
                // Re-enabled for every outcome; on success the activity finishes right after
                // anyway.
                saveButton.isEnabled = true
                when (result) {
                    is PasswordCheckResult.Ok -> saveAndClose(baseUrl, password)
                    is PasswordCheckResult.WrongPassword ->
                        passwordStatus.text = getString(R.string.config_password_wrong)
                    is PasswordCheckResult.RateLimited ->
                        passwordStatus.text = getString(R.string.config_password_rate_limited)
                    is PasswordCheckResult.NetworkError -> {
                        // The server could not judge the password, so the settings are kept and
                        // the warning is shown as the activity closes.
                        passwordStatus.text = getString(R.string.config_password_network_warning)
                        saveAndClose(baseUrl, password)
                    }
                }
            }
        }
    }

    private fun saveAndClose(baseUrl: String, password: String) {
        WidgetPrefs.setBaseUrl(this, widgetId, baseUrl)
        WidgetPrefs.setPassword(this, widgetId, password)

        WorkManager.getInstance(this).enqueue(
            OneTimeWorkRequest.Builder(WidgetUpdateWorker::class.java).build()
        )

        // The host matches this result to the widget by the id extra.
        val resultValue = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        setResult(RESULT_OK, resultValue)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }
}
