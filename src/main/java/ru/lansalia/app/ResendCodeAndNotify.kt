/*
 * Sends a new code to the address already stored in savedEmail, without changing the step or the
 * stored address. On success it clears the code field; on failure it logs the error and shows a
 * rate-limit toast or a general one.
 */
package ru.lansalia.app

import android.content.Context
import android.util.Log
import android.widget.Toast

import androidx.compose.runtime.MutableState

suspend fun resendCodeAndNotify(
    context: Context,
    savedEmail: MutableState<String>,
    codeInput: MutableState<String>,
    emailBusy: MutableState<Boolean>,
) {
    try {
        EmailIntegrationApi.requestCode(email = savedEmail.value)
        // This is cleared only after a successful resend, so a failed attempt keeps whatever the
        // user typed.
        codeInput.value = ""
        Toast.makeText(context, "Новый код отправлен", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Log.e("FRAZO_EMAIL", "resend failed", e)
        Toast.makeText(
            context,
            if (e.message == "OTP_RATE_LIMIT") {
                "Подождите минуту перед повторной отправкой."
            } else {
                "Не удалось отправить новый код."
            },
            Toast.LENGTH_LONG,
        ).show()
    } finally {
        // This runs after success and after failure, so the busy flag is always cleared.
        emailBusy.value = false
    }
}
