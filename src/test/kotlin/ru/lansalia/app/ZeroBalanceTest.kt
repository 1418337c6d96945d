/*
 * Starts with record permission granted and the account's included minutes at zero. It then tries
 * each way to start an analysis from home: recording, a link and a picked file. Each must raise
 * the out-of-minutes dialog. The first two dialogs are dismissed; the last is followed to the
 * top-up path, which shows 0 of 30 minutes.
 */
package ru.lansalia.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ZeroBalanceTest {
    @get:Rule
    val app = AppRule {
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        account().includedMs = 0
    }

    /**
     * Waits for the dialog, taps one of its buttons and checks that the dialog has closed, so the
     * next step starts without it.
     */
    private fun dialogThen(button: String) {
        app.waitText("Минуты закончились")
        app.tap(button)
        app.compose.onNodeWithText("Минуты закончились").assertDoesNotExist()
    }

    private fun openUpload() {
        app.compose.onNodeWithContentDescription("\u0417\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c").performClick()
        app.waitText("Загрузить файл")
    }

    @Test
    fun recordFileAndLinkOpenTheDialogWhichLeadsToSubscription() {
        app.waitText("0")
        // The record button is the one control on home with neither text nor description.
        app.compose.onNode(
            hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and
                SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription)
        ).performClick()
        dialogThen("Не сейчас")

        openUpload()
        app.compose.onNode(hasSetTextAction()).performTextReplacement("https://example.com/talk.mp4")
        app.compose.onNodeWithContentDescription("Разобрать ссылку").performClick()
        dialogThen("Не сейчас")

        openUpload()
        app.compose.onNodeWithContentDescription("Выбрать файл").performClick()
        val activity = shadowOf(app.compose.activity)
        // Robolectric records the picker intent instead of opening it. The result is then
        // delivered to the activity by hand, with a URI to a 100-byte file written in the cache
        // dir.
        val picker = activity.nextStartedActivityForResult
        val file = File(app.context.cacheDir, "talk.m4a").apply { writeBytes(ByteArray(100)) }
        activity.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        app.tap("Разобрать файл")
        dialogThen("Пополнить минуты")
        app.waitText("0 из 30")
    }
}
