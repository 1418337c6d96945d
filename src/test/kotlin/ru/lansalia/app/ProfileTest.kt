/*
 * Drives the profile screen for a Pro account that is signed in before the activity starts. It
 * checks the plan and minutes the screen shows, and that logging out ends the email session so the
 * home badge falls back to the device's own minutes. It also checks that the privacy and About
 * pages both lead back to the profile: the privacy page by its on-screen arrow, the About page by
 * system back.
 */
package ru.lansalia.app

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule
    val app = AppRule {
        signIn("ann@mail.ru")
        // 125.5 minutes on Pro: whole minutes are shown.
        account().apply { plan = "pro"; includedMs = 7_530_000 }
    }

    @Test
    fun planAndMinutesShownAndLogoutSignsOut() {
        // 7_530_000 ms / 60_000 = 125.5 minutes. The badge here and the profile line below both
        // show 125, so the fraction is dropped rather than rounded up to 126.
        app.waitText("125")
        app.tap("Профиль")
        app.waitText("ann@mail.ru")
        app.compose.onNodeWithText("FRAZO Pro · 125 минут").assertExists()
        app.tap("Выйти")
        // Logging out takes two taps: the profile's button, then the confirming one.
        app.tap("Выйти из FRAZO")
        app.waitText("Войти в FRAZO")
        app.compose.onNodeWithText("Сохраните историю и подписку").assertExists()
        app.compose.onNodeWithText("ann@mail.ru").assertDoesNotExist()
        assertFalse(FrazoAuth.isEmailSignedIn())
        // The home badge now reads the signed-out device's own minutes.
        app.tap("Главная")
        app.waitText("30")
    }

    @Test
    fun privacyAndAboutReturnToProfile() {
        app.tap("Профиль")
        app.tap("Политика конфиденциальности")
        app.waitText("Политика конфиденциальности FRAZO")
        app.tap("‹")
        app.waitText("Управление подпиской")

        app.tap("О FRAZO")
        // The About screen is recognised by a content description, which waitText cannot match
        // because it searches node text only.
        app.compose.waitUntil(10_000) { app.compose.onAllNodesWithContentDescription("Понимает суть").fetchSemanticsNodes().isNotEmpty() }
        app.compose.runOnUiThread { (app.compose.activity as ComponentActivity).onBackPressedDispatcher.onBackPressed() }
        app.waitText("Управление подпиской")
        app.compose.onNodeWithContentDescription("Понимает суть").assertDoesNotExist()
    }
}
