/*
 * Checks the entered code for the stored email and, on success, flags the login and calls the
 * caller's callback. Any failure becomes a message chosen from error codes found in the exception.
 */
package ru.lansalia.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException

internal suspend fun verifyEmailCodeAndLogin(
    onLoginSuccess: () -> Unit,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    email: MutableState<String>,
    code: MutableState<String>,
    loginSucceeded: MutableState<Boolean>,
) {
    isLoading.value = true
    errorMessage.value = null
    try {
        // When reached after requestEmailCodeAndAdvance, the email has already been trimmed and
        // lower-cased.
        FrazoAuth.verifyEmailCode(email.value, code.value)
        loginSucceeded.value = true
        onLoginSuccess()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        // The response body is appended for FrazoAuthException so that error codes sent only in
        // the server body still match below.
        val message = buildString {
            append(error.message.orEmpty())
            if (error is FrazoAuthException) {
                append(" ")
                append(error.responseBody)
            }
        }
        errorMessage.value = when {
            message.contains("OTP_EXPIRED", ignoreCase = true) -> "Срок действия кода истёк. Запросите новый."
            message.contains("OTP_TOO_MANY_ATTEMPTS", ignoreCase = true) -> "Слишком много попыток. Запросите новый код."
            message.contains("OTP_INVALID", ignoreCase = true) ||
                message.contains("INVALID_CODE", ignoreCase = true) -> "Неверный код. Проверьте его и попробуйте снова."
            else -> "Не удалось выполнить вход. Попробуйте ещё раз."
        }
    } finally {
        // After a success the loading flag stays true, so the progress state remains while the
        // caller handles the login.
        if (!loginSucceeded.value) {
            isLoading.value = false
        }
    }
}
