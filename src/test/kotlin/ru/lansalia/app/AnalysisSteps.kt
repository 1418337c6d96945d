package ru.lansalia.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf

/** Steps of the analysis, result, reply and history tests. */

// The home screen's upload and paste-text images, named as the app names them.
const val UPLOAD = "\u0417\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c"
const val PASTE = "\u0412\u0441\u0442\u0430\u0432\u0438\u0442\u044c \u0442\u0435\u043a\u0441\u0442"

/** A finished analysis of a file, with a subtitle segment past the first hour. */
val planning = AnalysisResult(
    title = "Планёрка",
    cleanText = "Обсудили релиз. Нужно обновить документацию к пятнице.",
    summary = "Обсудили релиз.",
    keyPoints = listOf("Релиз в пятницу"),
    tasks = listOf("Обновить документацию"),
    whatTheyWant = "Нужно обновить документацию к пятнице.",
    subtitleSegments = listOf(SubtitleSegment(0, 1_500, "Обсудили релиз."), SubtitleSegment(3_723_004, 3_725_000, " К пятнице. ")),
)

/**
 * FileProvider keeps the folders of the first test that shared a file, while each test has its own
 * cache folder; this forgets them, as a new process would.
 */
fun forgetSharedFolders() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

/** Taps the image or button that carries [label] as its description. */
fun AppRule.tapLabel(label: String) {
    compose.onNodeWithContentDescription(label).performClick()
    compose.waitForIdle()
}

/** Opens the history entry titled [title] on the result screen, scrolled down to its buttons. */
fun AppRule.openFromHistory(title: String) {
    tap("История")
    tap(title)
    compose.onNodeWithContentDescription("Экспорт").performScrollTo()
}

/** What the app last handed to the share chooser, or null when it started nothing. */
fun AppRule.nextShared(): Intent? = shadowOf(context as Application).nextStartedActivity?.let {
    assertEquals(Intent.ACTION_CHOOSER, it.action)
    it.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
}

/** Waits for the app to hand something to the share chooser, and returns it. */
fun AppRule.awaitShared(): Intent {
    var sent: Intent? = null
    compose.waitUntil(10_000) { sent = nextShared(); sent != null }
    return sent!!
}
