package ru.lansalia.app

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object UsageApi {
    private val API_BASE get() = System.getProperty("lansalia.api.base") ?: "https://api.app-backend.example"

    /**
     * Reads the plan and minute balance of the current token, signed in or not. A non-2xx code
     * throws IllegalStateException with the code and the server's body.
     */
    suspend fun getUsage(): FrazoUsage = withContext(Dispatchers.IO) {
        val token = FrazoAuth.getAccessToken()
        val connection = URL("$API_BASE/me/usage").openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = "GET"
                connectTimeout = 15_000
                readTimeout = 30_000
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Accept", "application/json")
            }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) throw IllegalStateException("Backend error $code: $text")
            val json = JSONObject(text)
            // A missing plan reads as the free plan; missing numbers read as zero.
            FrazoUsage(
                json.optString("plan_code", "free"),
                json.optString("plan_name"),
                json.optInt("max_file_minutes"),
                json.optDouble("included_plan_minutes", 0.0),
                json.optLong("available_ms"),
                json.optLong("reserved_ms"),
                json.optLong("total_balance_ms"),
                json.optLong("included_balance_ms"),
                json.optLong("addon_balance_ms")
            )
        } finally {
            connection.disconnect()
        }
    }
}
