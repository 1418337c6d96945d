/*
 * The start. Robolectric is this app's host here, so this does the host's part and no more: it
 * starts the stand-in backend (stubs/) and points the app's base-address setting at it, initialises
 * WorkManager as the device's startup provider would (Robolectric runs no manifest providers),
 * launches the real MainActivity, lets the first screen settle, writes a PNG of it under target/
 * and prints the texts on it. Then it swipes through the onboarding as a person would and does the
 * same for the home screen. Run: mvn -q test -Dtest=AppStart (it is left out of the test run).
 */
package ru.lansalia.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.lansalia.stubs.StubBackend

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private val backend = StubBackend()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            backend.start()
            System.setProperty("lansalia.api.base", backend.baseUrl)
            WorkManagerTestInitHelper.initializeTestWorkManager(
                ApplicationProvider.getApplicationContext(),
                Configuration.Builder().setExecutor(SynchronousExecutor()).build()
            )
        }

        override fun after() = backend.stop()
    }).around(compose)

    @Test
    fun start() {
        show("start-screen")
        repeat(3) {
            compose.onRoot().performTouchInput { swipeLeft() }
            compose.waitForIdle()
        }
        // The minutes badge shows a dash until usage has come back from the backend.
        compose.waitUntil(10_000) { "—" !in texts() }
        show("start-home")
    }

    private fun show(name: String) {
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        compose.activity.runOnUiThread { view.draw(Canvas(bitmap)) }
        compose.waitForIdle()
        val file = File("target/$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== ${file.path}\n" + texts().joinToString("\n"))
    }

    private fun texts(): List<String> {
        val found = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { found += it.text }
            node.children.forEach(::walk)
        }
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        return found
    }
}
