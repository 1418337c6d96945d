/*
 * Sends the auto-send toggle through EmailIntegrationApi, then copies the returned setting into
 * Compose state and SharedPreferences; on failure it logs and shows a toast.
 */
package ru.lansalia.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState

private class EmailAutoSendTask(
    private val context: Context,
    private val prefs: SharedPreferences,
    private val emailBusy: MutableState<Boolean>,
    private val autoSendEnabled: MutableState<Boolean>,
    private val enabled: Boolean
) {
    suspend fun run() {
        try {
            val state = EmailIntegrationApi.setAutoSend(enabled)
            // Uses the returned state rather than the requested flag.
            autoSendEnabled.value = state.autoSend
            prefs.edit().putBoolean("auto_send", state.autoSend).apply()
        } catch (e: Exception) {
            Log.e("FRAZO_EMAIL", "auto-send failed", e)
            Toast.makeText(context, "Не удалось изменить настройку.", Toast.LENGTH_SHORT).show()
        } finally {
            // Clears the busy flag on success and failure alike.
            emailBusy.value = false
        }
    }
}
