/*
 * Turns a content URI into a PreparedMediaUpload: non-video input passes through with a MIME type
 * from the resolver or the file extension, while video input has its first audio track copied,
 * without re-encoding, into a new cache file. prepare runs on the IO dispatcher, classifies the
 * input with isVideo and takes one of the two paths. Extraction pairs a MediaExtractor with a
 * MediaMuxer, and a finally block releases both and deletes the partial output unless the copy and
 * stop succeeded.
 */
package ru.lansalia.app

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.util.Log
import java.io.File
import java.nio.ByteBuffer
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Prepares a media URI for upload.
 * Video files are replaced by their extracted audio track.
 */
object MediaAudioExtractor {
    /**
     * Checked only when the resolver gives no video/ type, against the lowercased text after the
     * last dot.
     */
    private val VIDEO_EXTENSIONS = setOf("mp4", "mov", "m4v", "mkv", "webm")

    suspend fun prepare(
        context: Context,
        uri: Uri,
        fileName: String
    ): PreparedMediaUpload = withContext(Dispatchers.IO) {
        // Any error on the video path propagates out of prepare as an exception, with no fallback
        // to uploading the original file.
        if (!isVideo(context, uri, fileName)) {
            return@withContext PreparedMediaUpload(
                uri = uri,
                fileName = fileName,
                contentType = detectAudioContentType(context, uri, fileName)
            )
        }
        extractAudioFromVideo(context, uri, fileName)
    }

    private fun isVideo(context: Context, uri: Uri, fileName: String): Boolean {
        val mime = context.contentResolver.getType(uri)?.lowercase(Locale.ROOT)
        if (mime != null && mime.startsWith("video/")) return true
        // A name without a dot gives an empty extension, so it counts as video only through the
        // resolver type; "clip.MP4" yields "mp4".
        val ext = fileName.substringAfterLast(".", "").lowercase(Locale.ROOT)
        return ext in VIDEO_EXTENSIONS
    }

    private fun detectAudioContentType(context: Context, uri: Uri, fileName: String): String {
        // A resolver type is used as is only when it starts with audio/.
        val fromResolver = context.contentResolver.getType(uri)?.takeIf { it.startsWith("audio/") }
        if (fromResolver != null) return fromResolver
        // Unknown or missing extensions fall back to application/octet-stream.
        return when (fileName.substringAfterLast(".", "").lowercase(Locale.ROOT)) {
            "mp3" -> "audio/mpeg"
            "wav" -> "audio/wav"
            "m4a", "mp4", "aac" -> "audio/mp4"
            "ogg" -> "audio/ogg"
            "flac" -> "audio/flac"
            "webm" -> "audio/webm"
            else -> "application/octet-stream"
        }
    }

    private fun extractAudioFromVideo(
        context: Context,
        uri: Uri,
        originalFileName: String
    ): PreparedMediaUpload {
        val extractor = MediaExtractor()
        var muxer: MediaMuxer? = null
        var outFile: File? = null
        var muxerStarted = false
        var success = false
        try {
            // A negative declared length means the length is unknown, so the whole descriptor is
            // passed; a null descriptor raises an error, and use closes the descriptor when the
            // block ends.
            context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { afd ->
                if (afd.declaredLength >= 0L) {
                    extractor.setDataSource(afd.fileDescriptor, afd.startOffset, afd.declaredLength)
                } else {
                    extractor.setDataSource(afd.fileDescriptor)
                }
            } ?: error("Не удалось открыть видеофайл")

            // The first audio track is used.
            var audioTrackIndex = -1
            var audioFormat: MediaFormat? = null
            for (index in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(index)
                val mime = format.getString(MediaFormat.KEY_MIME).orEmpty()
                if (mime.startsWith("audio/")) {
                    audioTrackIndex = index
                    audioFormat = format
                    break
                }
            }
            // The null check also lets the compiler treat audioFormat as non-null below.
            if (audioTrackIndex < 0 || audioFormat == null) {
                error("В видео не найдена аудиодорожка")
            }

            val mime = audioFormat.getString(MediaFormat.KEY_MIME).orEmpty()
            // Samples are copied unchanged, so only AAC maps to MPEG-4 and only Opus or Vorbis to
            // WebM; an MP3 track, for example, ends here with an error before any file is created.
            val (extension, contentType, muxerFormat) = when (mime) {
                MediaFormat.MIMETYPE_AUDIO_AAC -> Triple("m4a", "audio/mp4", MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                MediaFormat.MIMETYPE_AUDIO_OPUS,
                MediaFormat.MIMETYPE_AUDIO_VORBIS -> Triple("webm", "audio/webm", MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM)
                else -> error("Аудиодорожка видео имеет неподдерживаемый формат: $mime")
            }

            // The random UUID with dashes removed keeps concurrent extractions from colliding in
            // the cache directory.
            outFile = File(context.cacheDir, "frazo_extracted_${UUID.randomUUID().toString().replace("-", "")}.$extension")
            Log.d(TAG, "Video audio codec=$mime output=${outFile.name}")

            // The track must be selected before readSampleData returns its samples.
            extractor.selectTrack(audioTrackIndex)
            muxer = MediaMuxer(outFile.absolutePath, muxerFormat)
            val trackIndex = muxer.addTrack(audioFormat)
            muxer.start()
            // Recorded so the finally block knows whether stop() is still owed.
            muxerStarted = true

            // The declared max input size is clamped to 256 KiB–2 MiB, with 512 KiB used when none
            // is declared; a declared 8192 becomes 262144.
            val maxInputSize = if (audioFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                audioFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
            } else {
                1024 * 512
            }.coerceIn(256 * 1024, 2 * 1024 * 1024)

            val buffer = ByteBuffer.allocateDirect(maxInputSize)
            val bufferInfo = MediaCodec.BufferInfo()
            while (true) {
                buffer.clear()
                val sampleSize = extractor.readSampleData(buffer, 0)
                // A negative size marks the end of the selected track.
                if (sampleSize < 0) break
                bufferInfo.apply {
                    offset = 0
                    size = sampleSize
                    presentationTimeUs = extractor.sampleTime
                    flags = extractor.sampleFlags
                }
                // Position and limit are set to cover exactly the sampleSize bytes that
                // writeSampleData should read.
                buffer.position(0)
                buffer.limit(sampleSize)
                muxer.writeSampleData(trackIndex, buffer, bufferInfo)
                extractor.advance()
            }

            // Stopping finalises the container; if that fails, the file is deleted and not returned.
            muxer.stop()
            // Cleared so the finally block does not call stop() a second time.
            muxerStarted = false
            // Set before returning so the finally block keeps the file, which the caller removes
            // through temporaryFile.
            success = true
            // Drops the last extension and keeps at most 80 characters; "holiday.clip.mov" with
            // AAC audio becomes "holiday.clip.m4a".
            val outName = originalFileName.substringBeforeLast(".", originalFileName).take(80)
            Log.d(TAG, "Video audio extracted: ${outFile.length()} bytes codec=$mime")
            return PreparedMediaUpload(
                uri = Uri.fromFile(outFile),
                fileName = "$outName.$extension",
                contentType = contentType,
                temporaryFile = outFile
            )
        } finally {
            // Each cleanup step runs in runCatching so one failing step does not skip the rest or
            // replace the exception already in flight.
            runCatching { extractor.release() }
            // stop() is called only after a successful start(), when the file is not finished.
            runCatching { if (muxerStarted) muxer?.stop() }
            runCatching { muxer?.release() }
            // Removes the partial file on every failure path, including a failed stop().
            if (!success) runCatching { outFile?.delete() }
        }
    }

    private const val TAG = "FRAZO_MEDIA"
}
