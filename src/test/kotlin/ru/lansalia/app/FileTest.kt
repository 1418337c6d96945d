/*
 * Runs file and video analysis end to end: a file is written to the app's files folder, handed
 * back through the system document picker and analysed against StubBackend. Results are checked in
 * the screen text, HistoryStore, the pending operations, WorkManager and the notification shade.
 * analyse keeps a fixed order: the optional speaker switch, then the picker, then the analyse
 * button. ShadowUnfinishedMuxer replaces MediaMuxer.stop with one that throws, and one test opts
 * into it through @Config.
 */
package ru.lansalia.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMuxer
import ru.lansalia.stubs.ShadowMicrophone
import ru.lansalia.stubs.StubVideo

@RunWith(RobolectricTestRunner::class)
class FileTest {
    @get:Rule
    val app = AppRule(mainThreadEffects = true) { shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) }

    /**
     * The picker result points at this file through a file Uri.
     */
    private fun file(name: String, bytes: ByteArray) = File(app.context.filesDir, name).apply { writeBytes(bytes) }

    /** Picks [file] in the upload sheet through the system picker and starts its analysis. */
    private fun analyse(file: File, speakers: Boolean = false) {
        app.tapLabel(UPLOAD)
        if (speakers) {
            // The switch is tapped only once the sheet shows the Pro line.
            app.waitText("Аудио или видео до 180 мин · FRAZO Pro")
            app.tap("Разделить спикеров")
        }
        app.tapLabel("Выбрать файл")
        val activity = shadowOf(app.compose.activity)
        // The picker was started for a result; the shadow answers it with RESULT_OK and the file's
        // Uri, as a user's choice would.
        val picker = activity.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        activity.receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        app.tap("Разобрать файл")
    }

    @Test
    fun fileIsAnalysedAndWithSpeakersFinishedInTheBackground() {
        // "30" is the home badge's minute count, so home and the usage request have loaded.
        app.waitText("30")
        analyse(file("talk.wav", ShadowMicrophone.toneWav(1_000)))
        app.waitText("Файл «talk.wav»: audio/wav", substring = true)
        // The first analysis leaves exactly one history entry, of type FILE.
        assertEquals(HistoryEntryType.FILE, HistoryStore.load(app.context).single().type)

        // On the Pro plan speaker separation is open, and such a file is finished by the worker.
        // Leaving the result reloads the plan. One "processing" answer keeps the worker to one pause.
        app.account().plan = "pro"
        app.backend.speakerPolls = 1
        (app.compose.activity as ComponentActivity).onBackPressedDispatcher.onBackPressed()
        // This toast shows that the app handed the speaker job to the background instead of
        // waiting on screen.
        app.expectToast("Файл принят. Обработка продолжается в фоне.") {
            analyse(file("call.wav", ShadowMicrophone.toneWav(1_000)), speakers = true)
        }
        // Exactly one pending operation exists, and its id is part of the unique work name.
        val operation = FrazoPendingOperations.list(app.context).single()
        val workManager = WorkManager.getInstance(app.context)
        val work = workManager.getWorkInfosForUniqueWork("frazo_result_${operation.operationId}").get().single()
        // The test WorkManager holds the work until its constraints are reported met; the
        // synchronous executor then runs it.
        WorkManagerTestInitHelper.getTestDriver(app.context)!!.setAllConstraintsMet(work.id)
        app.compose.waitUntil(20_000) { workManager.getWorkInfoById(work.id).get()!!.state == WorkInfo.State.SUCCEEDED }

        val notification = shadowOf(app.context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("FRAZO · Расшифровка готова", notification.extras.getString(Notification.EXTRA_TITLE))
        val entries = HistoryStore.load(app.context)
        // Two entries: the first file and the background result, which is first in the list.
        assertEquals(2, entries.size)
        assertTrue(entries.first().result.cleanText.contains("«call.wav»: audio/wav"))
        assertEquals(emptyList<PendingFrazoOperation>(), FrazoPendingOperations.list(app.context))
    }

    @Test
    fun videoIsSentAsItsSoundAndFilesWithoutSoundAreRefused() {
        app.waitText("30")
        // An empty WAV is refused as having no sound, while "mute.mp4" holds bytes that are not
        // media and gets the general failure toast.
        app.expectToast("В файле не найден звук") { analyse(file("silence.wav", ByteArray(0))) }
        app.expectToast("Не удалось обработать файл") { analyse(file("mute.mp4", "no sound".toByteArray())) }
        val video = file("clip.mp4", "frames and sound".toByteArray())
        // Only the added AAC track is sent, as "clip.m4a" with type audio/mp4, and the entry is
        // saved as VIDEO.
        StubVideo.addAudioTrack(video, MediaFormat.MIMETYPE_AUDIO_AAC, ByteArray(32_000))
        analyse(video)
        app.waitText("Файл «clip.m4a»: audio/mp4", substring = true)
        assertEquals(HistoryEntryType.VIDEO, HistoryStore.load(app.context).single().type)
    }

    @Test
    @Config(shadows = [ShadowUnfinishedMuxer::class])
    fun videoWhoseSoundCannotBeFinishedIsNotSent() {
        app.waitText("30")
        val video = file("clip.mp4", "frames and sound".toByteArray())
        StubVideo.addAudioTrack(video, MediaFormat.MIMETYPE_AUDIO_AAC, ByteArray(32_000))
        // With stop() failing, the sound is never sent and history stays empty.
        app.expectToast("Не удалось обработать файл") { analyse(video) }
        assertEquals(emptyList<HistoryEntry>(), HistoryStore.load(app.context))
    }
}

/** MediaMuxer as a device has it when the container cannot be finished: stop() fails. */
@Implements(MediaMuxer::class)
class ShadowUnfinishedMuxer : ShadowMediaMuxer() {
    /**
     * Throws on every call; the other muxer calls keep ShadowMediaMuxer's behaviour.
     */
    @Implementation
    fun stop(): Unit = throw IllegalStateException("Failed to stop the muxer")
}
