/*
 * Holds the tokens the API clients send as bearer. A signed-out device gets its own token from
 * POST /auth/device once and keeps it; an email sign-in (request-code, then verify-code) stores a
 * second token with its email beside it, and logout drops only that one, so later calls fall back
 * to the device token. Everything lives in private shared preferences and survives a restart.
 */
package ru.lansalia.app

import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object FrazoAuth {
    private val API_BASE get() = System.getProperty("lansalia.api.base") ?: "https://api.app-backend.example"
    private const val PREFS = "frazo_auth"
    private const val KEY_DEVICE_TOKEN = "device_token"
    private const val KEY_ACCESS_TOKEN = "access_token"
    private const val KEY_EMAIL = "email"

    private lateinit var prefs: SharedPreferences

    // Safe to call again: the application context always hands back the same preferences.
    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    /**
     * Blocking; callers run it on Dispatchers.IO. The signed-in token wins over the device token,
     * and the device token is fetched only when none is stored yet.
     */
    @Synchronized
    fun getAccessToken(): String {
        prefs.getString(KEY_ACCESS_TOKEN, null)?.takeIf { it.isNotBlank() }?.let { return it }
        prefs.getString(KEY_DEVICE_TOKEN, null)?.takeIf { it.isNotBlank() }?.let { return it }
        val token = post("/auth/device", JSONObject()).optString("access_token")
            .ifBlank { throw IllegalStateException("access_token is missing") }
        prefs.edit().putString(KEY_DEVICE_TOKEN, token).apply()
        return token
    }

    fun isEmailSignedIn(): Boolean = !prefs.getString(KEY_ACCESS_TOKEN, null).isNullOrBlank()

    fun getSignedInEmail(): String? =
        prefs.getString(KEY_EMAIL, null)?.takeIf { it.isNotBlank() && isEmailSignedIn() }

    // Logout: the device token stays, so usage is read for the signed-out device afterwards.
    fun clearAccessToken() {
        prefs.edit().remove(KEY_ACCESS_TOKEN).remove(KEY_EMAIL).apply()
    }

    suspend fun requestEmailCode(email: String) {
        withContext(Dispatchers.IO) { post("/auth/email/request-code", JSONObject().put("email", email)) }
    }

    /**
     * On success the session is stored at once, so isEmailSignedIn and getSignedInEmail reflect
     * it. An error answer throws FrazoAuthException with the server's body.
     */
    suspend fun verifyEmailCode(email: String, code: String) = withContext(Dispatchers.IO) {
        val json = post("/auth/email/verify-code", JSONObject().put("email", email).put("code", code))
        val token = json.optString("access_token").ifBlank { throw IllegalStateException("access_token is missing") }
        prefs.edit()
            .putString(KEY_ACCESS_TOKEN, token)
            .putString(KEY_EMAIL, json.optString("email").ifBlank { email })
            .apply()
    }

    // Sends the device token when one is stored; a non-2xx code throws FrazoAuthException.
    private fun post(path: String, body: JSONObject): JSONObject {
        val deviceToken = prefs.getString(KEY_DEVICE_TOKEN, null)
        val connection = URL("$API_BASE$path").openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 30_000
                doOutput = true
                if (!deviceToken.isNullOrBlank()) setRequestProperty("Authorization", "Bearer $deviceToken")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
            }
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) throw FrazoAuthException(code, text)
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally {
            connection.disconnect()
        }
    }
}
