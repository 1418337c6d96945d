/*
 * Opens a saved file analysis from history and checks the reply sheet. Each style tapped replaces
 * the shown reply, and copying takes the reply that is on screen. A style chosen while an earlier
 * request is still pending ends with only its own reply and no error.
 */
package ru.lansalia.app

import android.content.ClipboardManager
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReplyTest {
    @get:Rule
    val app = AppRule { HistoryStore.addFileAnalysis(context, planning, "planerka.m4a") }

    @Test
    fun eachStyleGetsItsReplyAndCopyTakesTheShownOne() {
        app.openFromHistory("Планёрка")
        app.tapLabel("Ответить")
        // The stand-in answers in the asked style from the result's text, request and tasks.
        app.waitText("Здравствуйте. По теме «Обсудили релиз»", substring = true)
        app.tap("Коротко")
        app.waitText("Принято: Нужно обновить документацию к пятнице.")
        app.compose.onNodeWithText("Здравствуйте", substring = true).assertDoesNotExist()
        app.tap("Скопировать ответ")
        val clip = app.context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("Принято: Нужно обновить документацию к пятнице.", clip.getItemAt(0).text.toString())
    }

    @Test
    fun aStyleTappedWhileAReplyIsComingGetsOnlyItsReply() {
        app.openFromHistory("Планёрка")
        // While the test holds the stand-in's lock, the first reply stays in flight.
        synchronized(app.backend) {
            app.tapLabel("Ответить")
            app.tap("Коротко")
        }
        app.waitText("Принято: Нужно обновить документацию к пятнице.")
        app.compose.onNodeWithText("Не удалось подготовить ответ", substring = true).assertDoesNotExist()
    }
}
