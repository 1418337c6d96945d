/*
 * Seeds HistoryStore with a record, a file and a text analysis, each in its own millisecond, then
 * checks the history screen's order, its type filter, swipe-to-delete, and opening an entry and
 * coming back. A second test checks that the store keeps only the newest 100 entries.
 */
package ru.lansalia.app

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    @get:Rule
    val app = AppRule {
        // Entries are told apart by the millisecond they were saved in.
        fun nextMillisecond() = System.currentTimeMillis().let { while (System.currentTimeMillis() == it) Unit }
        HistoryStore.addRecordAnalysis(context, AnalysisResult(title = "Звонок", summary = "Перезвонить в понедельник."))
        nextMillisecond()
        HistoryStore.addFileAnalysis(context, planning, "planerka.m4a")
        nextMillisecond()
        HistoryStore.addTextAnalysis(context, AnalysisResult(title = "Заметки", summary = "Список покупок."))
    }

    /**
     * Top edge on screen of the node with this text, used to sort titles by their place in the
     * list.
     */
    private fun top(title: String) = app.compose.onNodeWithText(title).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun entriesAreFilteredDeletedAndOpened() {
        app.tap("История")
        // Sorting by screen position gives newest first: "Заметки" was saved last and "Звонок"
        // first.
        assertEquals(listOf("Заметки", "Планёрка", "Звонок"), listOf("Заметки", "Планёрка", "Звонок").sortedBy(::top))
        // The "Записи" filter leaves only the recorded entry.
        app.tap("Записи")
        app.compose.onNodeWithText("Звонок").assertExists()
        app.compose.onNodeWithText("Планёрка").assertDoesNotExist()
        app.compose.onNodeWithText("Заметки").assertDoesNotExist()
        app.tap("Все")

        // A swipe to the left reveals the delete button, the row's only clickable without text.
        app.compose.onNodeWithText("Планёрка").performTouchInput { swipeLeft() }
        app.compose.onNode(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)).performClick()
        app.compose.onNodeWithText("Планёрка").assertDoesNotExist()
        // The delete reaches the store, not only the list.
        assertEquals(listOf("Заметки", "Звонок"), HistoryStore.load(app.context).map { it.title })

        app.tap("Звонок")
        app.waitText("Перезвонить в понедельник.")
        (app.compose.activity as ComponentActivity).onBackPressedDispatcher.onBackPressed()
        app.waitText("Заметки")
        app.compose.onNodeWithText("Все").assertExists()
    }

    @Test
    fun historyKeepsTheNewestHundred() {
        // With the 3 seeded entries that makes 104; keeping the newest 100 drops the seeds and
        // "Разбор 0", so "Разбор 100" is first and "Разбор 1" last.
        repeat(101) { HistoryStore.addTextAnalysis(app.context, AnalysisResult(title = "Разбор $it")) }
        val titles = HistoryStore.load(app.context).map { it.title }
        assertEquals(100, titles.size)
        assertEquals(listOf("Разбор 100", "Разбор 1"), listOf(titles.first(), titles.last()))
    }
}
