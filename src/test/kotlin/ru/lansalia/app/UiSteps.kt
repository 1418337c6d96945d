package ru.lansalia.app

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.robolectric.shadows.ShadowToast

/** Steps the tests share: what a person sees, taps and types, and a sign-in through FrazoAuth. */

/** Signs this device in by the emailed code, as the login screen does (for tests that start signed in). */
fun AppRule.signIn(email: String) = runBlocking {
    FrazoAuth.requestEmailCode(email)
    FrazoAuth.verifyEmailCode(email, backend.outbox.last().code)
}

fun AppRule.waitText(text: String, substring: Boolean = false) {
    compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    compose.waitForIdle()
}

fun AppRule.tap(text: String) {
    waitText(text)
    compose.onNodeWithText(text).performClick()
    compose.waitForIdle()
}

/**
 * Drags the screen's scrolling content up, half a view at a time and without a fling, until the
 * node showing [text] is wholly in view (performScrollTo does not return with main-thread effects).
 */
fun AppRule.scrollTo(text: String) {
    waitText(text)
    val view = compose.onNode(hasScrollAction())
    repeat(12) {
        val node = compose.onNodeWithText(text).fetchSemanticsNode()
        val port = view.fetchSemanticsNode().boundsInRoot
        val top = node.positionInRoot.y
        if (top >= port.top && top + node.size.height <= port.bottom) return
        view.performTouchInput {
            down(Offset(centerX, centerY + height / 4))
            repeat(10) { moveBy(Offset(0f, -height / 20f)) }
            advanceEventTime(200)
            up()
        }
        // The drag's settling runs on the test clock; a tap before it ends only stops the scroll.
        compose.mainClock.advanceTimeBy(1_000)
        compose.waitForIdle()
    }
    throw AssertionError("\"$text\" is not brought into view")
}

/** Replaces the text of the one text field on the screen. */
fun AppRule.type(text: String) {
    compose.onNode(hasSetTextAction()).performTextReplacement(text)
    compose.waitForIdle()
}

/** Runs [action] and waits for the toast it shows. */
fun AppRule.expectToast(text: String, action: () -> Unit) {
    val shown = ShadowToast.shownToastCount()
    action()
    compose.waitUntil(10_000) { ShadowToast.shownToastCount() > shown }
    assertEquals(text, ShadowToast.getTextOfLatestToast())
}

/** A six-digit code that is not [code]. */
fun wrong(code: String) = "%06d".format((code.toInt() + 1) % 1_000_000)
