/*
 * Tests how the app reads finished transcription operations, and how the pending-result worker
 * treats them, against a small loopback HTTP server with a fixed answer per path. Each test gets a
 * fresh server, and the app's base-address property points at it for that test only. The first
 * test checks which statuses give a result, give none, or throw, and how a ready result is
 * filtered. The second runs the worker on saved operations and checks the result it returns.
 */
package ru.lansalia.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** How finished operations are read, and how the background worker takes their failures. */
@RunWith(RobolectricTestRunner::class)
class TranscriptionRulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    // A backend that answers each path with a fixed status and body.
    private val answers = mapOf(
        "/auth/device" to (200 to """{"access_token":"device"}"""),
        "/transcribe/done" to (200 to """{"status":"ready","analysis":{"title":"T","key_points":[" a ","","  "],"tasks":["b"]},
            "subtitle_segments":[{"start_ms":0,"end_ms":900,"text":" one "},{"start_ms":900,"end_ms":900,"text":"empty"},
            {"end_ms":1000,"text":"no start"},{"start_ms":1000,"end_ms":2000,"text":" "},"two",{"start_ms":2000,"end_ms":3000,"text":"three"}]}"""),
        "/transcribe/busy" to (200 to """{"status":"processing"}"""),
        "/transcribe/queued" to (200 to """{"status":"queued"}"""),
        "/transcribe/bare" to (200 to """{"status":"ready"}"""),
        "/transcribe/failed" to (200 to """{"status":"failed"}"""),
        "/transcribe/down" to (503 to "maintenance"),
    )
    /**
     * Port 0 lets the system choose a free port, which pointAppAtServer reads back through
     * server.address.port.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            val (code, body) = answers[exchange.requestURI.path] ?: (404 to "{}")
            val bytes = body.toByteArray()
            // The declared length is the byte count of the UTF-8 body, which is then written in
            // full.
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    @Before
    fun pointAppAtServer() {
        System.setProperty("lansalia.api.base", "http://127.0.0.1:${server.address.port}")
        FrazoAuth.init(context)
    }

    @After
    fun stopServer() {
        server.stop(0)
        System.clearProperty("lansalia.api.base")
    }

    /**
     * Gives the message of the exception the check throws, or null when the check returns
     * normally.
     */
    private fun failure(id: String) = runCatching { runBlocking { TranscriptionApi.checkSavedFileOperation(id) } }.exceptionOrNull()?.message

    @Test
    fun readyOperationKeepsOnlyUsablePartsAndOtherStatesAreNoResult() = runBlocking {
        val result = TranscriptionApi.checkSavedFileOperation("done")!!
        // Key points are trimmed and blank ones dropped: " a ", "" and "  " give ["a"]. Of the six
        // segments only 0–900 "one" and 2000–3000 "three" stay; the others have zero length, no
        // start, blank text, or are a bare string.
        assertEquals(listOf("a"), result.keyPoints)
        assertEquals(listOf(SubtitleSegment(0, 900, "one"), SubtitleSegment(2000, 3000, "three")), result.subtitleSegments)
        // Only "processing" counts as not done yet and gives null; "queued" is treated as an
        // unexpected status and throws.
        assertNull(TranscriptionApi.checkSavedFileOperation("busy"))
        assertEquals("Unexpected transcription status: queued", failure("queued"))
        assertEquals("Backend returned ready without analysis", failure("bare"))
    }

    @Test
    fun workerStopsOnFailedOperationAndRetriesOutage() = runBlocking {
        fun worker(id: String) = TestListenableWorkerBuilder<FrazoPendingResultWorker>(context)
            .setInputData(workDataOf(FrazoPendingResultWorker.KEY_OPERATION_ID to id)).build()
        for (id in listOf("failed", "down")) FrazoPendingOperations.saveFile(context, id, "$id.m4a", true)
        assertEquals(Result.failure(), worker("failed").doWork())
        assertEquals(Result.retry(), worker("down").doWork())
        // The failure is kept, so the operation is not polled again after a restart.
        assertEquals(mapOf("failed" to "error", "down" to "processing"), FrazoPendingOperations.list(context).associate { it.operationId to it.state })
    }
}
