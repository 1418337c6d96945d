/*
 * Sends savedEmail and the typed code for verification. On success it copies the returned
 * session's email and autoSend into Compose state and saves them to SharedPreferences with
 * connected set to true. It then moves the step to Connected. On failure it logs the error and
 * maps the message to a toast, leaving state and preferences untouched. In both cases emailBusy is
 * reset in finally.
 */
package ru.lansalia.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.widget.Toast

import androidx.compose.runtime.MutableState

suspend fun verifyCodeAndConnect(
    prefs: SharedPreferences,
    context: Context,
    savedEmail: MutableState<String>,
    codeInput: MutableState<String>,
    emailInput: MutableState<String>,
    autoSendEnabled: MutableState<Boolean>,
    step: MutableState<EmailIntegrationStep>,
    emailBusy: MutableState<Boolean>,
) {
    try {
        val session = EmailIntegrationApi.verifyCode(email = savedEmail.value, code = codeInput.value)
        // Both fields take the address the server returns rather than the one that was sent.
        savedEmail.value = session.email
        emailInput.value = session.email
        autoSendEnabled.value = session.autoSend
        // apply() writes in the background and reports no error, so the step below changes even if
        // the disk write later fails.
        prefs.edit()
            .putString("email", session.email)
            .putBoolean("connected", true)
            .putBoolean("auto_send", session.autoSend)
            .apply()
        step.value = EmailIntegrationStep.Connected
        Toast.makeText(context, "Почта подключена", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Log.e("FRAZO_EMAIL", "verify-code failed", e)
        // OTP_EMAIL_MISMATCH and OTP_INVALID get the same "wrong code" text as
        // OTP_INVALID_OR_MISSING, while null or unknown messages get the general text.
        Toast.makeText(
            context,
            when (e.message) {
                "OTP_INVALID_OR_MISSING" -> "Неверный код подтверждения."
                "OTP_EXPIRED" -> "Код истёк. Отправьте новый."
                "OTP_TOO_MANY_ATTEMPTS" -> "Слишком много попыток. Отправьте новый код."
                "OTP_EMAIL_MISMATCH",
                "OTP_INVALID" -> "Неверный код подтверждения."
                else -> "Не удалось подтвердить почту."
            },
            Toast.LENGTH_LONG,
        ).show()
    } finally {
        emailBusy.value = false
    }
}
