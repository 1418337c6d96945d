/*
 * Drives the mailbox integration screen under the profile: a code is requested for an address,
 * read back from StubBackend's outbox and typed in to connect the mailbox. The backend's clock
 * reads the test's now, so the resend cooldown is passed by adding milliseconds instead of
 * waiting. One test connects the mailbox and checks that automatic sending is saved on the
 * account; the other checks the address rules, the backend's refusals and the resend limit. Toasts
 * are asserted, so effects run on the main thread.
 */
package ru.lansalia.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EmailIntegrationTest {
    private var now = 1_000_000_000L

    @get:Rule
    val app = AppRule(mainThreadEffects = true) { backend.clock = { now } }

    private fun openAndRequestCode(email: String) {
        app.tap("Профиль")
        app.tap("Интеграция с почтой")
        app.waitText("Получайте готовые разборы и транскрипции прямо на почту.")
        app.type(email)
        app.expectToast("Код отправлен на $email") { app.tap("Продолжить") }
        app.waitText("Подтвердите почту")
    }

    @Test
    fun codeConnectsTheMailboxAndAutoSendIsSaved() {
        openAndRequestCode("box@mail.ru")
        // The last outbox entry is the code for the request just made.
        val code = app.backend.outbox.last().code
        app.type(wrong(code))
        app.expectToast("OTP_INVALID") { app.tap("Подтвердить") }
        app.type(code)
        app.expectToast("Почта подключена") { app.tap("Подтвердить") }
        app.waitText("box@mail.ru")

        // The switch is the one control here without a label.
        app.compose.onNode(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)).performClick()
        // Waits on the backend's account, so the switch counts only once the server has stored the
        // setting.
        app.compose.waitUntil(10_000) { app.account().autoSend }
    }

    @Test
    fun requestRulesAndErrors() {
        app.tap("Профиль")
        app.tap("Интеграция с почтой")
        app.type("box@mail")
        app.compose.onNodeWithText("Продолжить").assertIsNotEnabled()
        app.type("box@.ru")
        app.compose.onNodeWithText("Продолжить").assertIsEnabled()
        // "box@.ru" enables the button, but the backend answers INVALID_EMAIL and the form stays
        // open.
        app.expectToast("INVALID_EMAIL") { app.tap("Продолжить") }
        app.compose.onNodeWithText("Продолжить").assertExists()

        app.type("box@mail.ru")
        app.expectToast("Код отправлен на box@mail.ru") { app.tap("Продолжить") }
        app.type("123")
        app.expectToast("OTP_RATE_LIMIT") { app.tap("Отправить код повторно") }
        app.compose.onNodeWithText("123").assertExists()
        // 61 seconds after the first request a resend is accepted and clears the field, leaving
        // two codes in the outbox.
        now += 61_000
        app.expectToast("Код отправлен на box@mail.ru") { app.tap("Отправить код повторно") }
        app.compose.onNodeWithText("123").assertDoesNotExist()
        assertEquals(2, app.backend.outbox.size)
    }
}
