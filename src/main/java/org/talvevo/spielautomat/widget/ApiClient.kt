/*
 * Performs the widget's two HTTP calls, both GET requests that send the password in the
 * X-App-Password header with 10-second connect and read timeouts. checkPassword maps the status
 * code to a PasswordCheckResult and does not throw, while fetchWidgetData returns parsed
 * WidgetData on 200 and otherwise throws ApiException with a German message for the user. Each
 * call opens its own connection and disconnects it in finally.
 */
package org.talvevo.spielautomat.widget

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import org.json.JSONObject

object ApiClient {
    private const val PASSWORD_HEADER = "X-App-Password"
    private const val TIMEOUT_MS = 10_000

    fun checkPassword(baseUrl: String, password: String): PasswordCheckResult {
        val url = URL("$baseUrl/api/auth/check")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            requestMethod = "GET"
            setRequestProperty(PASSWORD_HEADER, password)
        }

        return try {
            // Reading responseCode sends the request, so connection failures and timeouts surface
            // here and end in the catch as NetworkError.
            when (val code = connection.responseCode) {
                200 -> PasswordCheckResult.Ok
                401 -> PasswordCheckResult.WrongPassword
                // Retry-After is read as whole seconds; a missing or non-numeric value gives null.
                429 -> PasswordCheckResult.RateLimited(
                    connection.getHeaderField("Retry-After")?.toIntOrNull(),
                )
                else -> PasswordCheckResult.NetworkError("Serverfehler ($code)")
            }
        } catch (_: Exception) {
            PasswordCheckResult.NetworkError("Keine Verbindung zum Server")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Liest Body bzw. Fehlerinhalt innerhalb des try-Blocks, damit Lesefehler
     * wie jeder andere Fehler auch in einer ApiException enden.
     */
    @Throws(IOException::class, ApiException::class)
    fun fetchWidgetData(baseUrl: String, password: String): WidgetData {
        val url = URL("$baseUrl/api/widget")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            requestMethod = "GET"
            setRequestProperty(PASSWORD_HEADER, password)
        }

        try {
            // An IOException from connecting or reading, or a JSONException from parseWidgetData,
            // is turned into ApiException by the generic catch below.
            val code = connection.responseCode
            if (code == 200) {
                val body = connection.inputStream.bufferedReader().readText()
                return parseWidgetData(body)
            }

            when (code) {
                401 -> throw ApiException("Passwort falsch - bitte in den Einstellungen neu eingeben")
                429 -> throw ApiException("Zu viele Fehlversuche - Server blockiert kurzzeitig")
                else -> {
                    // Reading the error body is best-effort: a null errorStream and a failed read
                    // both give an empty string.
                    val errorBody = runCatching {
                        connection.errorStream?.bufferedReader()?.readText().orEmpty()
                    }.getOrDefault("")
                    // The server's "detail" text is used when the body is a JSON object with a
                    // non-blank one; a body like {"detail":"Wartung"} shows "Wartung", while an
                    // empty or non-JSON body falls back to "Serverfehler (500)" for a 500.
                    val detail = runCatching { JSONObject(errorBody).optString("detail") }
                        .getOrNull()
                    throw ApiException(
                        if (!detail.isNullOrBlank()) {
                            detail
                        } else {
                            "Serverfehler ($code)"
                        },
                    )
                }
            }
        } catch (e: ApiException) {
            throw e
        } catch (_: Exception) {
            throw ApiException("Keine Verbindung zum Server")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Both a missing key and an explicit JSON null give null; getDouble still throws if the value
     * is present but not numeric.
     */
    private fun JSONObject.optNullableDouble(key: String): Double? =
        if (isNull(key) || !has(key)) null else getDouble(key)

    private fun parseWidgetData(body: String): WidgetData {
        val json = JSONObject(body)
        // "quotes" is required; without it a JSONException is thrown, which fetchWidgetData
        // reports as "Keine Verbindung zum Server".
        val quotesJson = json.getJSONArray("quotes")

        val quotes = buildList {
            for (i in 0 until quotesJson.length()) {
                val item = quotesJson.getJSONObject(i)
                add(
                    WidgetQuoteRow(
                        label = item.optString("shortLabel", "?"),
                        bid = item.getDouble("bid"),
                        changePercent = item.optNullableDouble("changePercent"),
                        holdingValue = item.optNullableDouble("currentValue"),
                        holdingPl = item.optNullableDouble("profitLossValue"),
                        holdingPercent = item.optNullableDouble("profitLossPercent"),
                    ),
                )
            }
        }

        // isNull is also true for a missing key, so an absent updatedAt gives null, and an
        // unparseable ISO-8601 string yields null instead of failing.
        val updatedAtRaw = if (json.isNull("updatedAt")) null else json.getString("updatedAt")
        val holdingsAvailable = json.optBoolean("holdingsAvailable", false)
        val updatedAt = updatedAtRaw?.let { raw -> runCatching { Instant.parse(raw) }.getOrNull() }

        return WidgetData(
            rows = quotes,
            holdingsAvailable = holdingsAvailable,
            updatedAt = updatedAt,
        )
    }
}
