/*
 * Starts with onboarding not completed, swipes through its pages to home, then recreates the
 * activity to check that the saved onboarding_completed preference keeps onboarding from showing
 * again.
 */
package ru.lansalia.app

import android.content.Context
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirstStartTest {
    @get:Rule
    val app = AppRule(onboarded = false)

    @Test
    fun onboardingLeadsToHomeAndIsNotShownAgain() {
        app.compose.onNodeWithText("Голосовые в текст и смысл").assertExists()
        // Three left swipes pass the onboarding pages and land on home.
        repeat(3) {
            app.compose.onRoot().performTouchInput { swipeLeft() }
            app.compose.waitForIdle()
        }
        // The home screen with the stand-in's 30 free minutes in its badge.
        app.compose.waitUntil(10_000) { app.compose.onAllNodesWithText("30").fetchSemanticsNodes().isNotEmpty() }
        app.compose.onNodeWithText("Главная").assertExists()
        val prefs = app.context.getSharedPreferences("frazo_preferences", Context.MODE_PRIVATE)
        // The flag may be written after home appears, so this polls for up to two seconds instead
        // of reading it once.
        app.compose.waitUntil(2_000) { prefs.getBoolean("onboarding_completed", false) }
        app.compose.onNodeWithText("Голосовые в текст и смысл").assertDoesNotExist()

        // Started again, the app opens on home at once: the flag keeps onboarding away.
        app.compose.activityRule.scenario.recreate()
        // Recreating the activity rereads the flag, and home opens directly.
        app.waitText("Главная")
        app.compose.onNodeWithText("Голосовые в текст и смысл").assertDoesNotExist()
    }
}
