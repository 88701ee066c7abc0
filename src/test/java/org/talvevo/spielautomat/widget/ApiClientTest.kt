/*
 * Checks how ApiClient turns HTTP statuses, headers and bodies into PasswordCheckResult values and
 * ApiException messages. Each assertion gets its own TestServer from withServer, closed once the
 * call returns. closedServerUrl supplies an address where nothing listens, which provokes a
 * refused connection.
 */
package org.talvevo.spielautomat.widget

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Die Regeln von ApiClient, auf denen Einrichten und Aktualisieren ruhen. */
class ApiClientTest {

    /**
     * The fields are set before the call runs, and use closes the server even when the call
     * throws.
     */
    private fun <T> withServer(status: Int, body: String = "", headers: Map<String, String> = emptyMap(), call: (String) -> T): T =
        TestServer().use { server ->
            server.status = status
            server.body = body
            server.headers = headers
            call(server.url)
        }

    /**
     * use has already closed the server when the URL is returned, so requests to it cannot
     * connect.
     */
    private fun closedServerUrl() = TestServer().use { it.url }

    private fun check(status: Int, headers: Map<String, String> = emptyMap()) =
        withServer(status, headers = headers) { ApiClient.checkPassword(it, "geheim") }

    /**
     * Comparing javaClass demands exactly ApiException, not a subclass; if the fetch succeeds, the
     * !! fails the test.
     */
    private fun fetchError(status: Int, body: String = "") =
        withServer(status, body) { url -> runCatching { ApiClient.fetchWidgetData(url, "geheim") } }
            .exceptionOrNull()!!.also { assertEquals(ApiException::class.java, it.javaClass) }.message

    @Test
    fun checkPasswordMapsStatuses() {
        assertEquals(PasswordCheckResult.Ok, check(200))
        assertEquals(PasswordCheckResult.WrongPassword, check(401))
        // Only a Retry-After in whole seconds becomes a number, here 30; a missing header or the
        // HTTP-date form both give RateLimited(null).
        assertEquals(PasswordCheckResult.RateLimited(30), check(429, mapOf("Retry-After" to "30")))
        assertEquals(PasswordCheckResult.RateLimited(null), check(429))
        assertEquals(
            PasswordCheckResult.RateLimited(null),
            check(429, mapOf("Retry-After" to "Wed, 21 Oct 2026 07:28:00 GMT")),
        )
        assertEquals(PasswordCheckResult.NetworkError("Serverfehler (500)"), check(500))
        assertEquals(
            PasswordCheckResult.NetworkError("Keine Verbindung zum Server"),
            ApiClient.checkPassword(closedServerUrl(), "geheim"),
        )
    }

    @Test
    fun fetchWidgetDataReportsEveryFailureAsUserMessage() {
        assertEquals("Passwort falsch - bitte in den Einstellungen neu eingeben", fetchError(401))
        assertEquals("Zu viele Fehlversuche - Server blockiert kurzzeitig", fetchError(429))
        // A JSON body with a detail field supplies the message as it stands; a body without one
        // falls back to the status text, as 502 shows.
        assertEquals("Kursquelle nicht lesbar", fetchError(503, """{"detail": "Kursquelle nicht lesbar"}"""))
        assertEquals("Serverfehler (502)", fetchError(502, "<html>Bad Gateway</html>"))
        // A 200 whose JSON is cut off is reported with the same message as a refused connection.
        assertEquals("Keine Verbindung zum Server", fetchError(200, """{"quotes": ["""))
        assertEquals(
            "Keine Verbindung zum Server",
            runCatching { ApiClient.fetchWidgetData(closedServerUrl(), "geheim") }.exceptionOrNull()!!.message,
        )
    }

    @Test
    fun fetchWidgetDataParsesOptionalFigures() {
        val body = """{"quotes": [
            {"bid": 1.5, "changePercent": null, "profitLossValue": -2.0},
            {"shortLabel": "DAX", "bid": 2.0, "changePercent": 1.25, "currentValue": 10.0, "profitLossPercent": 3.0}
            ], "holdingsAvailable": true, "updatedAt": "gestern"}"""
        val data = withServer(200, body) { ApiClient.fetchWidgetData(it, "geheim") }

        // A missing shortLabel becomes "?" and missing or null numbers become null; an updatedAt
        // that is not a timestamp gives null rather than failing the parse.
        assertEquals(WidgetQuoteRow("?", 1.5, null, null, -2.0, null), data.rows[0])
        assertEquals(WidgetQuoteRow("DAX", 2.0, 1.25, 10.0, null, 3.0), data.rows[1])
        assertEquals(true, data.holdingsAvailable)
        assertNull(data.updatedAt)
    }
}
