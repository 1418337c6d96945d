/*
 * Exposes a backend's email-integration endpoints as suspend functions, each of which passes a
 * method, path and optional JSON body to one private request helper. The helper runs on the IO
 * dispatcher, adds a bearer token and returns the parsed JSON reply. All public calls except
 * requestCode turn that reply into a FrazoEmailIntegrationState through parseState. A non-2xx
 * status instead throws EmailApiException with a short message taken from the response.
 */
package ru.lansalia.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object EmailIntegrationApi {
    /**
     * A getter, so the system property is read again on every request; when it is unset the
     * default host is used.
     */
    private val API_BASE get() = System.getProperty("lansalia.api.base") ?: "https://api.app-backend.example"

    suspend fun getState(): FrazoEmailIntegrationState = parseState(request("GET", "/me/email-integration", null))

    suspend fun requestCode(email: String) {
        request(
            "POST",
            "/me/email-integration/request-code",
            JSONObject().put("email", email),
        )
    }

    suspend fun verifyCode(email: String, code: String): FrazoEmailIntegrationState =
        parseState(
            request(
                "POST",
                "/me/email-integration/verify-code",
                JSONObject().put("email", email).put("code", code),
            ),
        )

    suspend fun setAutoSend(enabled: Boolean): FrazoEmailIntegrationState =
        parseState(
            request(
                "POST",
                "/me/email-integration/auto-send",
                JSONObject().put("enabled", enabled),
            ),
        )

    suspend fun disconnect(): FrazoEmailIntegrationState =
        parseState(request("DELETE", "/me/email-integration", null))

    private fun parseState(json: JSONObject): FrazoEmailIntegrationState =
        FrazoEmailIntegrationState(
            connected = json.optBoolean("connected", false),
            email = json.optString("email", "").takeUnless { it == "null" }.orEmpty(),
            autoSend = json.optBoolean("auto_send", false),
        )

    private suspend fun request(method: String, path: String, body: JSONObject?): JSONObject =
        withContext(Dispatchers.IO) {
            val token = FrazoAuth.getAccessToken()
            val connection = URL("$API_BASE$path").openConnection() as HttpURLConnection
            try {
                connection.apply {
                    requestMethod = method
                    connectTimeout = 20_000
                    readTimeout = 20_000
                    setRequestProperty("Authorization", "Bearer $token")
                    setRequestProperty("Accept", "application/json")
                    if (body != null) {
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        val payload = body.toString().toByteArray(Charsets.UTF_8)
                        // The body is written and the stream closed before responseCode is read,
                        // so the payload is sent before the reply is awaited.
                        outputStream.use { it.write(payload) }
                    }
                }
                val code = connection.responseCode
                // errorStream may be null, and then the text becomes empty.
                val text = (if (code in 200..299) connection.inputStream else connection.errorStream)
                    ?.bufferedReader(Charsets.UTF_8)
                    ?.use { it.readText() }
                    .orEmpty()
                if (code !in 200..299) {
                    // Prefer the server's "detail" (or its "code") as the error message
                    val detailCode = try {
                        // For example, {"detail":{"code":"X"}} yields "X", {"detail":"Bad"} yields
                        // "Bad", and {} with status 400 yields "HTTP_400".
                        when (val detail = JSONObject(text).opt("detail")) {
                            is JSONObject -> detail.optString("code", detail.toString())
                            null -> "HTTP_$code"
                            else -> detail.toString()
                        }
                    } catch (_: Exception) {
                        // A body that is not JSON is used as is; a blank body with status 502
                        // gives "HTTP_502".
                        text.ifBlank { "HTTP_$code" }
                    }
                    throw EmailApiException(detailCode)
                }
                // An empty 2xx body becomes {}, so parseState returns connected=false, an empty
                // email and autoSend=false.
                if (text.isBlank()) JSONObject() else JSONObject(text)
            } finally {
                // This runs on success and on any thrown error.
                connection.disconnect()
            }
        }
}
