package ru.lansalia.app

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ReplyApi {
    private val API_BASE get() = System.getProperty("lansalia.api.base") ?: "https://api.app-backend.example"

    /**
     * Asks for a reply to the given context in one style: short, neutral, polite or clarify. A
     * non-2xx code throws IllegalStateException with the code and the server's body.
     */
    suspend fun generateReply(context: String, style: String): String = withContext(Dispatchers.IO) {
        val token = FrazoAuth.getAccessToken()
        val connection = URL("$API_BASE/reply").openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 120_000
                doOutput = true
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
            }
            val payload = JSONObject().put("context", context).put("style", style).toString()
            connection.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val response = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) throw IllegalStateException("Backend error $code: $response")
            JSONObject(response).optString("reply")
        } finally {
            connection.disconnect()
        }
    }
}
