/*
 * Covers the help screen: an FAQ answer opens, and the support form sends messages to
 * StubBackend's tickets, trimmed and at most one a minute. Blank text cannot be sent, and pasted
 * text is cut to the 4000-character limit.
 */
package ru.lansalia.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HelpTest {
    @get:Rule
    val app = AppRule(mainThreadEffects = true)

    private fun openHelp() {
        app.tap("Профиль")
        app.tap("Помощь")
        app.waitText("Поддержка FRAZO")
    }

    private fun send() {
        app.scrollTo("Отправить")
        app.tap("Отправить")
    }

    @Test
    fun faqOpensAndSupportTakesOneMessageAMinute() {
        openHelp()
        app.tap("Как работает FRAZO?")
        app.waitText("Запишите голос, загрузите аудио или видео", substring = true)

        // The surrounding spaces are dropped before sending, as the ticket check shows.
        app.type("  Не приходит письмо с кодом ")
        app.expectToast("Обращение принято! Спасибо.") { send() }
        assertEquals(listOf("Не приходит письмо с кодом"), app.backend.tickets.values.toList())
        // A successful send clears the form, so the counter is back at 0.
        app.waitText("0 / 4 000")
        app.type("И ещё вопрос")
        // A second send right after is refused and no ticket is added.
        app.expectToast("Подождите минуту перед следующей отправкой") { send() }
        assertEquals(1, app.backend.tickets.size)
    }

    @Test
    fun messageLimitAndBlankText() {
        openHelp()
        app.type("   ")
        app.compose.onNodeWithText("Отправить").assertIsNotEnabled()
        app.type("a".repeat(4001))
        app.waitText("3 / 4 000")
        app.compose.runOnUiThread {
            (app.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                .setPrimaryClip(ClipData.newPlainText("", "b".repeat(5000)))
        }
        app.scrollTo("Вставить из буфера")
        app.tap("Вставить из буфера")
        // The 5000-character clipboard text is cut to the 4000 limit, and exactly that reaches the
        // backend.
        app.waitText("4000 / 4 000")
        app.expectToast("Обращение принято! Спасибо.") { send() }
        assertEquals("b".repeat(4000), app.backend.tickets.values.single())
    }
}
