/*
 * Posts a support message as JSON to the backend with the current access token and returns the
 * ticket id from the reply. Only HTTP 202 whose body has status "accepted" counts as success. Any
 * other outcome throws IllegalStateException carrying the server's detail or a code string.
 */
package ru.lansalia.app

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object SupportApi {
    /**
     * This is read on each access, so a system property set at runtime overrides the default base
     * URL.
     */
    private val API_BASE get() = System.getProperty("lansalia.api.base") ?: "https://api.sample-app.example"

    suspend fun send(message: String): String = withContext(Dispatchers.IO) {
        val accessToken = FrazoAuth.getAccessToken()
        val connection = (URL("$API_BASE/me/support").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 20_000
            readTimeout = 20_000
            doOutput = true
            setRequestProperty("Authorization", "Bearer $accessToken")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
        }
        try {
            val body = JSONObject().put("message", message).toString().toByteArray(Charsets.UTF_8)
            connection.outputStream.use { it.write(body) }
            val responseCode = connection.responseCode
            // Non-2xx bodies come from errorStream. Either stream may be null, which leaves the
            // text null.
            val rawResponse = if (responseCode in 200..299) {
                connection.inputStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            } else {
                connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
            }
            // A missing or unparseable body gives a null root instead of throwing here.
            val root = runCatching { JSONObject(rawResponse.orEmpty()) }.getOrNull()
            // For example, a 401 with no detail throws "HTTP_401", and a 200 also fails here
            // because it is not 202.
            if (responseCode != HttpURLConnection.HTTP_ACCEPTED) {
                throw IllegalStateException(root?.optString("detail")?.takeIf { it.isNotBlank() } ?: "HTTP_$responseCode")
            }
            if (root == null || root.optString("status") != "accepted") throw IllegalStateException("SUPPORT_RESPONSE_INVALID")
            root.optString("ticket_id")
        } finally {
            connection.disconnect()
        }
    }
}
