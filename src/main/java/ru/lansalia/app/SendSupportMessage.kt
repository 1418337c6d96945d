/*
 * Sends a support message, shows the result as a toast, and resets the sending flag in every case.
 */
package ru.lansalia.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal suspend fun sendSupportMessage(
    textToSend: String,
    context: Context,
    supportText: MutableState<String>,
    supportSending: MutableState<Boolean>
) {
    try {
        SupportApi.send(textToSend)
        // The input is cleared only if its trimmed text still equals what was sent, so edits made
        // during the request are kept.
        if (supportText.value.trim() == textToSend) {
            supportText.value = ""
        }
        Toast.makeText(context, "Обращение принято! Спасибо.", Toast.LENGTH_LONG).show()
    } catch (e: Exception) {
        // Known error codes get specific texts; any other message, or a null one, shows the
        // connection hint.
        val userMessage = when (e.message) {
            "SUPPORT_TOO_SOON" -> "Подождите минуту перед следующей отправкой"
            "SUPPORT_RATE_LIMIT" -> "Слишком много обращений. Попробуйте позже"
            else -> "Не удалось отправить. Проверьте интернет"
        }
        Toast.makeText(context, userMessage, Toast.LENGTH_LONG).show()
    } finally {
        supportSending.value = false
    }
}
