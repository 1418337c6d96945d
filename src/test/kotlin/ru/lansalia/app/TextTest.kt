/*
 * Covers the paste sheet on the free plan. The analyse button stays off until the field holds
 * non-blank text. Pasted text is analysed and saved to history as a TEXT entry titled by its first
 * sentence. The 10 000-character limit holds both for typing and for pasting from the clipboard.
 */
package ru.lansalia.app

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TextTest {
    @get:Rule
    val app = AppRule()

    private fun openSheet() {
        app.waitText("30")
        app.tapLabel(PASTE)
        app.waitText("Разобрать текст")
    }

    @Test
    fun pastedTextIsAnalysedAndKeptInHistory() {
        openSheet()
        val analyse = app.compose.onNodeWithText("Разобрать текст")
        analyse.assertIsNotEnabled()
        // Spaces and a line break alone still leave the button off; only non-blank text enables
        // it.
        app.type(" \n ")
        analyse.assertIsNotEnabled()
        app.type("Созвон перенесли на среду. Нужно подготовить отчёт к пятнице.")
        analyse.assertIsEnabled()
        app.tap("Разобрать текст")
        // The stand-in's analysis: the first sentence as the summary, the request as a task.
        app.waitText("Созвон перенесли на среду.")
        app.compose.onNodeWithText("• Нужно подготовить отчёт к пятнице.").assertExists()
        val entry = HistoryStore.load(app.context).single()
        assertEquals(HistoryEntryType.TEXT, entry.type)
        // The title is the first sentence without its closing period.
        assertEquals("Созвон перенесли на среду", entry.title)
    }

    @Test
    fun freePlanTextStaysWithinTenThousandCharacters() {
        openSheet()
        // An edit past the limit is dropped whole.
        app.type("а".repeat(10_001))
        app.waitText("0 / 10 000")
        app.type("а")
        // A blank clipboard changes nothing; a longer one is cut to the limit.
        val clipboard = app.context.getSystemService(ClipboardManager::class.java)!!
        clipboard.setPrimaryClip(ClipData.newPlainText("", "  "))
        app.tap("Вставить из буфера")
        app.waitText("1 / 10 000")
        clipboard.setPrimaryClip(ClipData.newPlainText("", "б".repeat(10_005)))
        app.tap("Вставить из буфера")
        // With 1 character in the field and 10 005 offered, the field ends at exactly 10 000. The
        // count is printed without the space used in the limit.
        app.waitText("10000 / 10 000")
    }
}
