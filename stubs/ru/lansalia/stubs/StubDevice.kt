/*
 * Stand-ins for the device parts that Robolectric, the app's host, lacks on the jobs' paths
 * (stubs/). ShadowMicrophone: MediaRecorder writes no file under Robolectric, so this one writes
 * real audio (a 16-bit PCM WAV of a tone, as long as the recording ran) into the file the recorder
 * was given, and answers maxAmplitude. StubVideo: Robolectric's own MediaExtractor and MediaMuxer
 * shadows do the remuxing, but the extractor knows only the tracks a test registers; StubVideo
 * registers a video file's audio track, found by the file's content.
 * Register with @Config(shadows = [ShadowMicrophone::class]).
 */
package ru.lansalia.stubs

import android.media.MediaFormat
import android.media.MediaRecorder
import android.os.SystemClock
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource

@Implements(MediaRecorder::class)
class ShadowMicrophone : ShadowMediaRecorder() {
    private var startedAt = 0L
    private var startedNanos = 0L

    @Implementation
    override fun start() {
        super.start()
        startedAt = SystemClock.elapsedRealtime()
        startedNanos = System.nanoTime()
    }

    @Implementation
    override fun stop() {
        val wasRecording = state == STATE_RECORDING
        super.stop()
        if (!wasRecording) return
        // The longer of the host's clock and real time, and at least a second of audio.
        val elapsed = maxOf(SystemClock.elapsedRealtime() - startedAt, (System.nanoTime() - startedNanos) / 1_000_000, 1_000L)
        val wav = toneWav(elapsed)
        val path = outputPath
        if (path != null) File(path).writeBytes(wav) else FileOutputStream(outputFileDescriptor).write(wav)
    }

    // The peak since the last call: a level that rises and falls while recording, 0 otherwise.
    @Implementation
    protected fun getMaxAmplitude(): Int {
        if (state != STATE_RECORDING) return 0
        val t = (SystemClock.elapsedRealtime() - startedAt + (System.nanoTime() - startedNanos) / 1_000_000) / 1000.0
        return (9_000 + 7_000 * sin(t * 2.3)).toInt()
    }

    companion object {
        private const val RATE = 16_000

        /** A mono 16-bit PCM WAV of a 440 Hz tone, [ms] long. */
        fun toneWav(ms: Long): ByteArray {
            val samples = (RATE * ms / 1000).toInt()
            val out = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
            out.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
                .putInt(16).putShort(1).putShort(1).putInt(RATE).putInt(RATE * 2).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(samples * 2)
            for (i in 0 until samples) out.putShort((8_000 * sin(2 * PI * 440 * i / RATE)).toInt().toShort())
            return out.array()
        }
    }
}

object StubVideo {
    /**
     * Registers [samples] as the audio track ([mime], e.g. MediaFormat.MIMETYPE_AUDIO_AAC) of the
     * video in [video], so MediaExtractor finds it when the app opens that file (through any Uri).
     */
    fun addAudioTrack(video: File, mime: String, samples: ByteArray, sampleRate: Int = 44_100, channels: Int = 2) {
        // Robolectric names a descriptor by its identity; naming it by its content lets a test
        // register the file before the app opens it.
        DataSource.setFileDescriptorTransform { fd, offset -> contentKey(fd, offset) }
        val format = MediaFormat.createAudioFormat(mime, sampleRate, channels)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(key(video.readBytes())), format, samples)
    }

    private fun contentKey(fd: FileDescriptor, offset: Long): String = runCatching {
        // A positional read leaves the descriptor's position alone; the stream is not closed, as
        // that would close the app's descriptor.
        val channel = FileInputStream(fd).channel
        val buffer = ByteBuffer.allocate((channel.size() - offset).toInt())
        while (buffer.hasRemaining() && channel.read(buffer, offset + buffer.position()) > 0) Unit
        key(buffer.array())
    }.getOrElse { "$fd$offset" }

    private fun key(bytes: ByteArray) =
        "content:" + MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
