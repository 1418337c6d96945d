package ru.lansalia.app

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object AnalysisApi {
    private val API_BASE get() = System.getProperty("lansalia.api.base") ?: "https://api.app-backend.example"

    /**
     * Sends pasted text for analysis and reads the same analysis object as a finished
     * transcription, without subtitle segments. A non-2xx code throws IllegalStateException with
     * the code and the server's body.
     */
    suspend fun analyzeText(text: String): AnalysisResult = withContext(Dispatchers.IO) {
        val token = FrazoAuth.getAccessToken()
        val connection = URL("$API_BASE/analysis/text").openConnection() as HttpURLConnection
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
            val payload = JSONObject().put("text", text).toString()
            connection.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val response = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) throw IllegalStateException("Backend error $code: $response")
            val analysis = JSONObject(response).optJSONObject("analysis")
                ?: throw IllegalStateException("Backend returned no analysis")
            TranscriptionApi.parseAnalysis(analysis)
        } finally {
            connection.disconnect()
        }
    }
}
