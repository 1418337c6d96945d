/*
 * Checks a saved analysis on the Pro plan through the export sheet. Sharing as text sends one
 * plain-text message built from the result's sections. Each file format is written to the cache's
 * exports folder under the title's name and shared with its MIME type. The test then opens the
 * TXT, PDF, DOCX and SRT files to check their contents.
 */
package ru.lansalia.app

import android.content.Intent
import java.io.File
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResultTest {
    @get:Rule
    val app = AppRule {
        account().plan = "pro"
        forgetSharedFolders()
        HistoryStore.addFileAnalysis(context, planning, "planerka.m4a")
    }

    @Test
    fun proPlanExportsEveryFormatAndSharesText() {
        app.openFromHistory("Планёрка")
        app.tapLabel("Экспорт")
        app.tapLabel("Поделиться текстом")
        val text = app.awaitShared()
        assertEquals("text/plain", text.type)
        assertEquals(
            "Планёрка\n\nКоротко\nОбсудили релиз.\n\nЧто от меня хотят?\nНужно обновить документацию к пятнице.\n\n" +
                "Задачи\n• Обновить документацию\n\nКлючевые моменты\n• Релиз в пятницу\n\nСоздано в FRAZO",
            text.getStringExtra(Intent.EXTRA_TEXT)
        )

        val exports = File(app.context.cacheDir, "exports")
        val types = mapOf(
            "TXT" to "text/plain", "PDF" to "application/pdf", "JPG" to "image/jpeg", "SRT" to "application/x-subrip",
            "DOCX" to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        )
        // mapOf keeps insertion order, so the formats are tapped as TXT, PDF, JPG, SRT, DOCX. Each
        // share is read before the next tap.
        for ((format, type) in types) {
            app.tapLabel(format)
            assertEquals(type, app.awaitShared().type)
            assertTrue(File(exports, "Планёрка.${format.lowercase()}").length() > 0)
        }
        val txt = File(exports, "Планёрка.txt").readText()
        // Unlike the shared text, the TXT file ends with a Текст section that holds the full
        // cleaned transcript.
        assertTrue(txt.startsWith("Планёрка\n\nКоротко\nОбсудили релиз.") && txt.endsWith("Текст\n${planning.cleanText}\n"))
        // ISO-8859-1 maps every byte to one char, so the binary PDF can be read as a string to
        // check its header.
        assertTrue(File(exports, "Планёрка.pdf").readText(Charsets.ISO_8859_1).startsWith("%PDF-1.4"))
        ZipFile(File(exports, "Планёрка.docx")).use { zip ->
            assertTrue(zip.getInputStream(zip.getEntry("word/document.xml")).reader().readText().contains(">Планёрка</w:t>"))
        }
        // Cue times run past the hour, and cue text is trimmed.
        assertEquals(
            "1\n00:00:00,000 --> 00:00:01,500\nОбсудили релиз.\n\n2\n01:02:03,004 --> 01:02:05,000\nК пятнице.\n\n",
            File(exports, "Планёрка.srt").readText()
        )
    }
}
