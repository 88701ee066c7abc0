/*
 * Helpers shared by the Robolectric widget tests. TestServer answers HTTP on a free loopback port,
 * startWorkManager rebuilds WorkManager for the current application, and deliver and resize hand
 * SpielautomatWidgetProvider the broadcasts a home screen sends. waitUntil and awaitRefreshes poll
 * while idling the main looper, because results posted to the main thread only arrive when it
 * runs. The usual order is startWorkManager in setup, then deliver or resize, then awaitRefreshes
 * before reading views.
 */
package org.talvevo.spielautomat.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Kleiner Kursserver fuer die Tests: beantwortet jeden Pfad mit der eingestellten Antwort und
 * merkt sich Pfad und Passwort-Header jeder Anfrage.
 */
class TestServer : AutoCloseable {
    /**
     * These are volatile because the handler thread reads them while the test thread changes them
     * between requests.
     */
    @Volatile var status = 200
    @Volatile var body = ""
    @Volatile var headers = mapOf<String, String>()
    /**
     * The handler thread writes this under its own lock, so readers that count while requests may
     * still arrive lock it too.
     */
    val requests = mutableListOf<Pair<String, String?>>()

    /**
     * Port 0 lets the system choose a free port, which url reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            synchronized(requests) {
                requests += exchange.requestURI.toString() to exchange.requestHeaders.getFirst("X-App-Password")
            }
            headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            val bytes = body.toByteArray()
            // A length of -1 means no body, so an empty body sends none, whereas 0 would start a
            // chunked stream.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    val url get() = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)
}

/**
 * Startet WorkManager wie Android: ueber den Start-up-Provider aus dem Manifest. WorkManager und
 * androidx.startup halten statische Singletons, die sonst noch an der App des vorigen Tests haengen.
 */
fun startWorkManager() {
    for ((type, field) in listOf(
        WorkManagerImpl::class.java to "sDefaultInstance",
        WorkManagerImpl::class.java to "sDelegatedInstance",
        AppInitializer::class.java to "sInstance",
    )) {
        // Each static is set to null so the next initialisation, run by the provider below, binds
        // to this test's application.
        type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }
    Robolectric.setupContentProvider(
        InitializationProvider::class.java,
        "org.talvevo.spielautomat.widget.androidx-startup",
    )
}

/** Wartet, bis die Bedingung gilt, und laesst dabei den Main-Looper laufen. */
fun waitUntil(condition: () -> Boolean) {
    // The wait is bounded at 20 s, after which check throws IllegalStateException. The condition
    // is tested right after idling, so a condition that already holds returns without sleeping.
    val deadline = System.currentTimeMillis() + 20_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < deadline) { "Zeitueberschreitung" }
        Thread.sleep(20)
    }
}

/** Liefert dem Provider, was das System ihm fuer dieses Widget schickt. */
fun deliver(context: Context, widgetId: Int, action: String, extras: Bundle = Bundle()) {
    // Both ID extras are set because update and deleted broadcasts read the array while the
    // options broadcast reads the single ID; onReceive runs synchronously on a fresh provider.
    val intent = Intent(action)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId))
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        .putExtras(extras)
    SpielautomatWidgetProvider().onReceive(context, intent)
}

/** Wie der Home-Screen beim Aendern der Groesse: neue Optionen setzen und dem Provider melden. */
fun resize(context: Context, widgetId: Int, minWidthDp: Int) {
    val options = Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidthDp) }
    // The options are stored in the manager first, so the provider can also read the new width
    // from there.
    AppWidgetManager.getInstance(context).updateAppWidgetOptions(widgetId, options)
    deliver(context, widgetId, AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED, Bundle().apply {
        putBundle(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options)
    })
}

/** Wartet, bis keine einmalige Aktualisierung mehr ansteht oder laeuft. */
fun awaitRefreshes(context: Context) {
    val workManager = WorkManager.getInstance(context)
    waitUntil {
        // WorkManager tags each request with its worker's class name. Periodic work stays ENQUEUED
        // between runs, so it is excluded by its non-null periodicityInfo; otherwise the wait
        // could never end.
        workManager.getWorkInfosByTag(WidgetUpdateWorker::class.java.name).get().none {
            it.state == WorkInfo.State.RUNNING ||
                (it.state == WorkInfo.State.ENQUEUED && it.periodicityInfo == null)
        }
    }
}
