package ru.lansalia.app

import android.Manifest
import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.lansalia.stubs.ShadowMicrophone

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowMicrophone::class])
class RecordTest {
    @get:Rule
    val app = AppRule(mainThreadEffects = true) { shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO) }

    // The record orb is the home screen's only clickable with neither text nor role.
    private val orb = hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Role) and
        SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)

    // The recorder's waveform and pulse never idle, so its screen runs on a clock the test advances.
    private fun startRecording() {
        app.waitText("30")
        app.compose.onNode(orb).performClick()
        app.compose.mainClock.autoAdvance = false
        app.compose.mainClock.advanceTimeBy(1_000)
    }

    private fun leaveRecording(label: String) {
        app.compose.onNodeWithText(label).performClick()
        app.compose.mainClock.advanceTimeBy(1_000)
        app.compose.mainClock.autoAdvance = true
    }

    @Test
    fun recordingIsAnalysedAndKeptInHistory() {
        // On the free plan the speaker switch sends the user to the subscription instead.
        startRecording()
        leaveRecording("2 спикера")
        app.waitText("FRAZO Pro")
        (app.compose.activity as ComponentActivity).onBackPressedDispatcher.onBackPressed()

        startRecording()
        leaveRecording("Завершить")
        app.waitText("Расшифровываю запись...")
        // The stand-in's transcript names the uploaded recording.
        app.waitText("frazo_recording_", substring = true)
        app.compose.onNodeWithText("Коротко").assertExists()
        val entry = HistoryStore.load(app.context).single()
        assertEquals(HistoryEntryType.RECORD, entry.type)
    }

    @Test
    fun backendBalanceErrorOpensTopUpDialog() {
        startRecording()
        // The minutes run out after the home screen has read them, so only the backend knows.
        app.account().includedMs = 0
        leaveRecording("Завершить")
        app.waitText("Минуты закончились")
        app.waitText("0")
        assertEquals(emptyList<HistoryEntry>(), HistoryStore.load(app.context))
    }
}
