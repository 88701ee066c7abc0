/*
 * Drives WidgetConfigActivity in Robolectric against a TestServer. Each test opens the activity
 * for a widget ID, enters URL and password, presses save, and waits for the asynchronous password
 * check to finish. It then checks what WidgetPrefs holds, the result handed back to the home
 * screen and whether refresh work was enqueued. setUp rebuilds WorkManager so that work belongs to
 * this test's application.
 */
package org.talvevo.spielautomat.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import androidx.work.WorkManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetConfigActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit creates a new instance for each test, so every test gets a fresh server answering 200.
     */
    private val server = TestServer()

    @Before
    fun setUp() = startWorkManager()

    @After
    fun tearDown() = server.close()

    private fun openFor(widgetId: Int): Activity {
        val intent = Intent(context, WidgetConfigActivity::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        // setup() takes the activity through create, start and resume, so onCreate's checks have
        // already run when the activity is returned.
        return Robolectric.buildActivity(WidgetConfigActivity::class.java, intent).setup().get()
    }

    private fun Activity.save(url: String, password: String) {
        findViewById<EditText>(R.id.edit_base_url).setText(url)
        findViewById<EditText>(R.id.edit_password).setText(password)
        findViewById<Button>(R.id.button_save).performClick()
    }

    @Test
    fun goodPasswordStoresSettingsEnqueuesRefreshAndReturnsOk() {
        val activity = openFor(7)
        assertEquals(WidgetPrefs.DEFAULT_BASE_URL, activity.findViewById<EditText>(R.id.edit_base_url).text.toString())
        assertEquals("YOUR_PASSWORD", activity.findViewById<EditText>(R.id.edit_password).text.toString())
        assertEquals("v0.6.1", activity.findViewById<TextView>(R.id.text_version).text.toString())

        // The URL is given with a trailing slash, but the value expected in storage below has
        // none, so the slash is stripped before saving.
        activity.save(server.url + "/", "geheim")
        // The check runs off the main thread, so the test waits for the finish instead of
        // asserting at once.
        waitUntil { activity.isFinishing }

        // single() asserts that exactly one request has reached the server at this point, and that
        // it was the password check carrying the header.
        val (path, password) = server.requests.single()
        assertTrue(path.endsWith("/api/auth/check"))
        assertEquals("geheim", password)
        assertEquals(server.url, WidgetPrefs.getBaseUrl(context, 7))
        assertEquals("geheim", WidgetPrefs.getPassword(context, 7))
        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals(7, result.resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        assertTrue(
            WorkManager.getInstance(context)
                .getWorkInfosByTag(WidgetUpdateWorker::class.java.name).get().isNotEmpty(),
        )
    }

    @Test
    fun wrongPasswordShowsMessageAndStaysOpen() {
        server.status = 401
        val activity = openFor(7)
        val status = activity.findViewById<TextView>(R.id.text_password_status)

        activity.save(server.url, "falsch")
        waitUntil { status.text == context.getString(R.string.config_password_wrong) }

        assertFalse(activity.isFinishing)
        // The unchanged default shows that a rejected password is never stored.
        assertEquals("YOUR_PASSWORD", WidgetPrefs.getPassword(context, 7))
    }

    @Test
    fun noConnectionWarnsButStoresAndCloses() {
        val activity = openFor(7)
        val url = server.url
        // Closing the server before saving makes the check fail to connect, which counts as a
        // warning that still stores the settings and closes.
        server.close()

        activity.save(url, "geheim")
        waitUntil { activity.isFinishing }

        assertEquals(
            context.getString(R.string.config_password_network_warning),
            activity.findViewById<TextView>(R.id.text_password_status).text.toString(),
        )
        assertEquals(url, WidgetPrefs.getBaseUrl(context, 7))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }

    @Test
    fun withoutWidgetIdClosesAtOnceCancelled() {
        // An invalid ID ends the activity during setup, before any input.
        val activity = openFor(AppWidgetManager.INVALID_APPWIDGET_ID)

        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
