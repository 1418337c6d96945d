/*
 * Asks the server to email a login code and moves the flow to the code step, reporting progress
 * and errors through the caller's Compose state.
 */
package ru.lansalia.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

internal suspend fun requestEmailCodeAndAdvance(
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    email: MutableState<String>,
    code: MutableState<String>,
    step: MutableState<LoginStep>,
) {
    isLoading.value = true
    errorMessage.value = null
    try {
        val normalizedEmail = email.value.trim().lowercase()
        // The trimmed, lower-cased address is written back and the old code cleared only if this
        // request returns without throwing.
        FrazoAuth.requestEmailCode(normalizedEmail)
        email.value = normalizedEmail
        code.value = ""
        step.value = LoginStep.Code
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        val message = error.message.orEmpty()
        // The first error code found in the message decides the text, and any other failure reads
        // as a network problem.
        errorMessage.value = when {
            message.contains("OTP_RATE_LIMIT", ignoreCase = true) -> "Код уже отправлен. Подождите минуту."
            message.contains("INVALID_EMAIL", ignoreCase = true) -> "Проверьте адрес электронной почты."
            message.contains("EMAIL_DELIVERY_FAILED", ignoreCase = true) -> "Не удалось отправить письмо."
            else -> "Не удалось отправить код. Проверьте интернет."
        }
    } finally {
        isLoading.value = false
    }
}
