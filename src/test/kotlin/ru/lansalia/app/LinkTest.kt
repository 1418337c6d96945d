/*
 * Serves a WAV from ShadowMicrophone on a local HttpServer and analyses links to it from the
 * upload sheet. A non-web scheme is refused, a working http link is analysed and saved as a FILE
 * entry, and a path the server does not know ends in a load-failure toast. The server is stopped
 * after each test.
 */
package ru.lansalia.app

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.lansalia.stubs.ShadowMicrophone

@RunWith(RobolectricTestRunner::class)
class LinkTest {
    @get:Rule
    val app = AppRule(mainThreadEffects = true)

    // A media host on this machine; paths other than /talk.wav answer 404.
    private val host = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/talk.wav") { exchange ->
            val wav = ShadowMicrophone.toneWav(1_000)
            exchange.responseHeaders.set("Content-Type", "audio/wav")
            exchange.sendResponseHeaders(200, wav.size.toLong())
            exchange.responseBody.use { it.write(wav) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${host.address.port}"

    @After
    fun stopHost() = host.stop(0)

    private fun analyse(link: String) {
        app.tapLabel(UPLOAD)
        app.type(link)
        app.tapLabel("Разобрать ссылку")
    }

    @Test
    fun onlyWebLinksAreAnalysed() {
        app.waitText("30")
        // The ftp scheme is refused before anything is fetched.
        app.expectToast("Проверьте правильность ссылки") { analyse("ftp://127.0.0.1/talk.wav") }
        analyse("$base/talk.wav")
        app.waitText("Ссылка $base/talk.wav: audio/wav", substring = true)
        assertEquals(HistoryEntryType.FILE, HistoryStore.load(app.context).single().type)
    }

    @Test
    fun mediaThatCannotBeFetchedIsReported() {
        app.waitText("30")
        app.expectToast("Не удалось загрузить медиа по этой ссылке") { analyse("$base/gone.wav") }
    }
}
