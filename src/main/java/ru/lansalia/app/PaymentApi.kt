/*
 * Calls a payments HTTP API on the IO dispatcher. createPayment posts a SKU and returns the
 * payment id and confirmation URL, and getPaymentStatus fetches the state of a payment by its id.
 * Each request takes a fresh bearer token from FrazoAuth and reads the error stream on a non-2xx
 * code. It then throws IllegalStateException with the code and body. savePendingPayment,
 * getPendingPaymentId and clearPendingPayment share one key in private SharedPreferences, so a
 * payment id saved after creation can be read back later and polled.
 */
package ru.lansalia.app

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object PaymentApi {
    /**
     * A getter, so the system property is read again on every access; when it is unset, the
     * built-in base URL is used.
     */
    private val API_BASE get() = System.getProperty("lansalia.api.base") ?: "https://api.payments.example"
    private const val PREFS = "frazo_payment_state"
    private const val KEY_PENDING_PAYMENT_ID = "pending_payment_id"

    suspend fun createPayment(sku: String): FrazoPaymentCreate = withContext(Dispatchers.IO) {
        val token = FrazoAuth.getAccessToken()
        val connection = URL("$API_BASE/payments/create").openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 30_000
                doOutput = true
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Accept", "application/json")
            }
            val payload = JSONObject().put("sku", sku).toString()
            // The body must be written before responseCode is read, because reading the code
            // completes the request.
            connection.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            // errorStream can be null, and then orEmpty turns the body into an empty string for
            // the error message.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code !in 200..299) error("FRAZO payment create $code: $text")
            val json = JSONObject(text)
            val paymentId = json.optString("payment_id").trim()
            val purchaseId = json.optString("purchase_id").trim()
            val confirmation = json.optString("confirmation_url").trim()
            val returnedSku = json.optString("sku", sku).trim()
            // optString gives an empty string for absent keys, so a missing id or URL fails here;
            // purchase_id may stay empty.
            if (paymentId.isEmpty() || confirmation.isEmpty()) error("Invalid payment response")
            // Absent fields take defaults: the status becomes "pending", test becomes false, and
            // the SKU falls back to the requested one.
            FrazoPaymentCreate(paymentId, purchaseId, returnedSku, json.optString("status", "pending"), confirmation, json.optBoolean("test", false))
        } finally {
            connection.disconnect()
        }
    }

    suspend fun getPaymentStatus(paymentId: String): FrazoPaymentStatus = withContext(Dispatchers.IO) {
        val token = FrazoAuth.getAccessToken()
        val connection = URL("$API_BASE/payments/$paymentId/status").openConnection() as HttpURLConnection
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
            val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code !in 200..299) error("FRAZO payment status $code: $text")
            val json = JSONObject(text)
            // Unlike createPayment, nothing is validated here: missing keys become empty strings
            // or false.
            FrazoPaymentStatus(
                json.optString("payment_id"),
                json.optString("sku"),
                json.optString("status"),
                json.optBoolean("paid", false),
                json.optBoolean("test", false),
                json.optBoolean("applied", false),
                json.optBoolean("applied_now", false)
            )
        } finally {
            // This runs even when error() throws, so the connection is released on failure too.
            connection.disconnect()
        }
    }

    fun savePendingPayment(context: Context, paymentId: String) {
        // Only one pending id is kept, so saving replaces any earlier one; apply() writes in the
        // background.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_PENDING_PAYMENT_ID, paymentId).apply()
    }

    /**
     * A blank stored value is treated as absent, so "  " returns null.
     */
    fun getPendingPaymentId(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PENDING_PAYMENT_ID, null)?.trim()?.takeIf { it.isNotEmpty() }

    fun clearPendingPayment(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_PENDING_PAYMENT_ID).apply()
    }
}
