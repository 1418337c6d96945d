/*
 * Asks the server to send a confirmation code to the given address. On success it saves that
 * address, clears the code field, moves the step to Code and shows a short toast. On failure it
 * logs the error and shows a toast chosen by the exception message. Either way, emailBusy is set
 * back to false.
 */
package ru.lansalia.app

import android.content.Context
import android.util.Log
import android.widget.Toast

import androidx.compose.runtime.MutableState

suspend fun requestCodeAndNotify(
    requestedEmail: String,
    context: Context,
    savedEmail: MutableState<String>,
    codeInput: MutableState<String>,
    step: MutableState<EmailIntegrationStep>,
    emailBusy: MutableState<Boolean>,
) {
    try {
        EmailIntegrationApi.requestCode(email = requestedEmail)
        // This runs only after requestCode returns, so a failed request leaves the saved address
        // and step as they were.
        savedEmail.value = requestedEmail
        codeInput.value = ""
        step.value = EmailIntegrationStep.Code
        Toast.makeText(context, "Код отправлен на $requestedEmail", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Log.e("FRAZO_EMAIL", "request-code failed", e)
        // The toast text is picked by matching the exact message string; any other message,
        // including null, gets the general text.
        Toast.makeText(
            context,
            when (e.message) {
                "INVALID_EMAIL" -> "Проверьте адрес электронной почты."
                "OTP_RATE_LIMIT" -> "Код уже отправлен. Подождите минуту."
                "EMAIL_DELIVERY_FAILED" -> "Не удалось отправить письмо."
                else -> "Не удалось отправить код."
            },
            Toast.LENGTH_LONG,
        ).show()
    } finally {
        emailBusy.value = false
    }
}
