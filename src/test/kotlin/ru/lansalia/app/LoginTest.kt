/*
 * Drives sign-in from the profile against StubBackend, whose clock reads the test's now, so the
 * one-minute resend wait and code expiry are passed by adding milliseconds. verify waits for the
 * continue button to be enabled again, so each step starts only after the previous answer is back.
 * The tests cover a refused and an accepted code, the address rules and resend wait, and expiry
 * and the attempt limit.
 */
package ru.lansalia.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private var now = 1_000_000_000L

    @get:Rule
    val app = AppRule { backend.clock = { now } }

    private fun openLogin() {
        app.tap("Профиль")
        app.tap("Войти в FRAZO")
        app.waitText("Введите вашу почту")
    }

    private fun requestCode(email: String) {
        app.type(email)
        app.tap("Получить код")
        app.waitText("Проверьте почту")
    }

    /** Taps "Продолжить" and waits until the answer is back and the form is open again. */
    private fun verify(code: String) {
        app.type(code)
        app.tap("Продолжить")
        app.compose.waitUntil(10_000) {
            app.compose.onAllNodes(hasText("Продолжить") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun wrongCodeIsRefusedAndRightCodeSignsIn() {
        openLogin()
        // Typed with spaces and capitals, the address later shows in the profile trimmed and
        // lower-cased.
        requestCode(" Ann@Mail.RU ")
        val code = app.backend.outbox.last().code
        verify(wrong(code))
        app.waitText("Неверный код. Проверьте его и попробуйте снова.")
        app.type(code)
        app.tap("Продолжить")
        // Signed in, the app goes home; the profile then names the account.
        app.waitText("Главная")
        app.tap("Профиль")
        app.waitText("ann@mail.ru")
    }

    @Test
    fun codeRequestRulesAndErrors() {
        openLogin()
        app.type("ann@mail")
        app.compose.onNodeWithText("Получить код").assertIsNotEnabled()
        app.type("ann@.ru")
        // "ann@.ru" enables the button, but the backend refuses it.
        app.compose.onNodeWithText("Получить код").assertIsEnabled()
        app.tap("Получить код")
        app.waitText("Проверьте адрес электронной почты.")

        requestCode("ann@mail.ru")
        app.tap("Изменить email")
        app.tap("Получить код")
        // A second request within a minute is refused; 61 seconds on it goes through, leaving two
        // codes in the outbox.
        app.waitText("Код уже отправлен. Подождите минуту.")
        now += 61_000
        app.tap("Получить код")
        app.waitText("Проверьте почту")
        assertEquals(2, app.backend.outbox.size)
    }

    @Test
    fun codeVerifyErrors() {
        openLogin()
        requestCode("ann@mail.ru")
        app.type("12a45")
        // Only the digits of "12a45" are kept, and four are not enough to continue.
        app.waitText("1245")
        app.compose.onNodeWithText("Продолжить").assertIsNotEnabled()

        // Eleven minutes later the code has expired.
        now += 11 * 60_000
        verify(app.backend.outbox.last().code)
        app.waitText("Срок действия кода истёк. Запросите новый.")

        app.tap("Изменить email")
        requestCode("ann@mail.ru")
        val code = app.backend.outbox.last().code
        // Four wrong codes still give the wrong-code message; the fifth ends the code's attempts.
        repeat(4) { verify(wrong(code)) }
        app.compose.onNodeWithText("Неверный код. Проверьте его и попробуйте снова.").assertExists()
        verify(wrong(code))
        app.waitText("Слишком много попыток. Запросите новый код.")
    }
}
