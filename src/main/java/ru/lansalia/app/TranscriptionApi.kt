/*
 * Sends audio files or web links to a transcription backend over HTTP with a bearer token, then
 * waits for the resulting operation and turns its JSON into an AnalysisResult with subtitle
 * segments. For files, transcribeFile prepares the upload with MediaAudioExtractor and posts it as
 * multipart form data. It then either hands the operation to background scheduling or polls
 * checkOperation itself. transcribeLink posts a JSON body and polls the same way, and
 * checkSavedFileOperation makes one status check for an operation that was already saved. Every
 * request runs on Dispatchers.IO and opens and disconnects its own connection, so calls share no
 * state beyond the base address.
 */
package ru.lansalia.app

import android.content.Context
import android.net.Uri
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

object TranscriptionApi {
    private val BASE_URL get() = System.getProperty("lansalia.api.base") ?: "https://api.transcriber.example"

    /**
     * Returns only when the backend reports ready. With speakerSeparation set it never returns
     * normally and always ends in FrazoBackgroundAcceptedException.
     */
    suspend fun transcribeFile(
        context: Context,
        uri: Uri,
        fileName: String,
        speakerSeparation: Boolean = false
    ): AnalysisResult = withContext(Dispatchers.IO) {
        val accessToken = FrazoAuth.getAccessToken()
        val upload = MediaAudioExtractor.prepare(context, uri, fileName)
        Log.d("FRAZO_MEDIA", "Upload prepared: ${upload.fileName} type=${upload.contentType} temporary=${upload.temporaryFile != null}")

        // The finally block runs cleanup even when the upload throws, so a temporary file from
        // preparation is released before polling or rethrowing.
        val operationId = try {
            uploadFile(context, upload.uri, upload.fileName, accessToken, upload.contentType, speakerSeparation)
        } finally {
            upload.cleanup()
        }
        Log.d("FRAZO_TRANSCRIBE", "operation_id = $operationId")

        // Speaker separation runs in the background; the caller is told via the exception.
        if (speakerSeparation) {
            // The caller's original fileName is stored, not upload.fileName. The operation is
            // saved and enqueued before the exception, so a caller catching it finds the work
            // already scheduled.
            FrazoPendingOperations.saveFile(
                context = context,
                operationId = operationId,
                fileName = fileName,
                speakerSeparation = speakerSeparation
            )
            FrazoBackgroundScheduler.enqueue(context, operationId)
            throw FrazoBackgroundAcceptedException()
        }

        // Poll every 2 seconds, at most 150 times.
        repeat(150) { attempt ->
            delay(2_000L)
            // The same access token fetched at the start is reused for every poll.
            val operation = checkOperation(operationId, accessToken)
            val status = operation.optString("status")
            Log.d("FRAZO_TRANSCRIBE", "poll ${attempt + 1} status = $status")

            // optString gives an empty string when status is absent, so a missing status falls to
            // the else branch and fails at once instead of polling on.
            when (status) {
                "ready" -> {
                    val analysis = operation.optJSONObject("analysis")
                        ?: throw IllegalStateException("Backend returned ready without analysis")
                    // The analysis comes from the nested object, while the segments are read from
                    // the operation root.
                    return@withContext parseAnalysis(analysis).copy(
                        subtitleSegments = parseSubtitleSegments(operation)
                    )
                }
                "processing" -> Unit
                else -> throw IllegalStateException("Unexpected transcription status: $status")
            }
        }
        // Reached after 150 polls that all said processing, roughly 300 seconds of delays plus
        // request time.
        throw IllegalStateException("Transcription timeout")
    }

    // Returns null while the operation is still processing.
    suspend fun checkSavedFileOperation(operationId: String): AnalysisResult? = withContext(Dispatchers.IO) {
        // A blank id throws IllegalArgumentException before any token or network call.
        require(operationId.isNotBlank())
        val accessToken = FrazoAuth.getAccessToken()
        val operation = checkOperation(operationId, accessToken)
        val status = operation.optString("status")
        if (status == "processing") return@withContext null
        if (status != "ready") throw IllegalStateException("Unexpected transcription status: $status")
        val analysis = operation.optJSONObject("analysis")
            ?: throw IllegalStateException("Backend returned ready without analysis")
        parseAnalysis(analysis).copy(subtitleSegments = parseSubtitleSegments(operation))
    }

    /**
     * Follows the same polling contract as transcribeFile, but has no background path.
     */
    suspend fun transcribeLink(link: String): AnalysisResult = withContext(Dispatchers.IO) {
        val accessToken = FrazoAuth.getAccessToken()
        val operationId = submitLink(link, accessToken)
        Log.d("FRAZO_LINK", "operation_id = $operationId")

        // Poll every 2 seconds, at most 150 times.
        repeat(150) { attempt ->
            delay(2_000L)
            val operation = checkOperation(operationId, accessToken)
            val status = operation.optString("status")
            Log.d("FRAZO_LINK", "poll ${attempt + 1} status = $status")

            when (status) {
                "ready" -> {
                    val analysis = operation.optJSONObject("analysis")
                        ?: throw IllegalStateException("Backend returned ready without analysis")
                    return@withContext parseAnalysis(analysis).copy(
                        subtitleSegments = parseSubtitleSegments(operation)
                    )
                }
                "processing" -> Unit
                else -> throw IllegalStateException("Unexpected transcription status: $status")
            }
        }
        throw IllegalStateException("Transcription timeout")
    }

    private fun submitLink(link: String, accessToken: String): String {
        val cleanLink = link.trim()
        require(cleanLink.startsWith("http://") || cleanLink.startsWith("https://")) { "Invalid link" }
        val connection = (URL("$BASE_URL/transcribe-link").openConnection() as HttpURLConnection)
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 15_000
            // The read timeout is 300 seconds here, against 120 for file uploads.
            connection.readTimeout = 300_000
            connection.doOutput = true
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $accessToken")
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            val body = JSONObject().put("url", cleanLink).toString()
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val responseCode = connection.responseCode
            // The body is read before the status check so that a backend error message carries the
            // server's text.
            val response = readResponse(connection, responseCode)
            Log.d("FRAZO_LINK", "LINK RESPONSE = $response")
            if (responseCode !in 200..299) throw IllegalStateException("Backend error $responseCode: $response")
            val json = JSONObject(response)
            // A non-JSON body makes JSONObject throw JSONException. An absent or blank
            // operation_id throws IllegalStateException.
            return json.optString("operation_id").ifBlank { throw IllegalStateException("operation_id is missing") }
        } finally {
            connection.disconnect()
        }
    }

    private fun uploadFile(
        context: Context,
        uri: Uri,
        fileName: String,
        accessToken: String,
        contentType: String,
        speakerSeparation: Boolean
    ): String {
        // A random UUID in the boundary makes it unlikely that the boundary string appears inside
        // the file bytes.
        val boundary = "----FRAZO${UUID.randomUUID()}"
        val connection = (URL("$BASE_URL/transcribe").openConnection() as HttpURLConnection)
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 15_000
            connection.readTimeout = 120_000
            connection.doOutput = true
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $accessToken")
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")

            // Double quotes are stripped so the name cannot end the quoted filename parameter
            // early; a"b.mp3 is sent as ab.mp3.
            val safeName = fileName.replace("\"", "")
            connection.outputStream.use { output ->
                fun writeText(value: String) = output.write(value.toByteArray(Charsets.UTF_8))

                // The body holds the speaker_separation field first, then the file part. Each part
                // opens with --boundary and CRLF, and the body ends with the boundary followed by
                // "--".
                writeText("--$boundary\r\n")
                writeText("Content-Disposition: form-data; name=\"speaker_separation\"\r\n\r\n")
                writeText(if (speakerSeparation) "true" else "false")
                writeText("\r\n")
                writeText("--$boundary\r\n")
                writeText("Content-Disposition: form-data; name=\"file\"; filename=\"$safeName\"\r\n")
                writeText("Content-Type: $contentType\r\n\r\n")
                // The file streams straight into the request through copyTo without being loaded
                // into memory. A null stream from the resolver raises "Cannot open selected file".
                context.contentResolver.openInputStream(uri)?.use { it.copyTo(output) }
                    ?: throw IllegalStateException("Cannot open selected file")
                writeText("\r\n--$boundary--\r\n")
            }

            // Reading responseCode completes the request, so it must come after the output stream
            // is closed by use.
            val responseCode = connection.responseCode
            val response = readResponse(connection, responseCode)
            Log.d("FRAZO_TRANSCRIBE", "UPLOAD RESPONSE = $response")
            if (responseCode !in 200..299) throw IllegalStateException("Backend error $responseCode: $response")
            val json = JSONObject(response)
            return json.optString("operation_id").ifBlank { throw IllegalStateException("operation_id is missing") }
        } finally {
            connection.disconnect()
        }
    }

    private fun checkOperation(operationId: String, accessToken: String): JSONObject {
        // operationId goes into the path exactly as given, with no encoding.
        val connection = (URL("$BASE_URL/transcribe/$operationId").openConnection() as HttpURLConnection)
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 10_000
            connection.readTimeout = 120_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $accessToken")
            val responseCode = connection.responseCode
            val response = readResponse(connection, responseCode)
            if (responseCode !in 200..299) throw IllegalStateException("Backend error $responseCode: $response")
            return JSONObject(response)
        } finally {
            connection.disconnect()
        }
    }

    private fun readResponse(connection: HttpURLConnection, responseCode: Int): String {
        // Non-2xx responses are read from errorStream, which may be null. orEmpty then yields an
        // empty string instead of throwing.
        val stream = if (responseCode in 200..299) connection.inputStream else connection.errorStream
        return stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
    }

    /**
     * Items are trimmed and blanks dropped, so [" a ", "", "b"] becomes ["a", "b"]. A missing key
     * gives an empty list.
     */
    private fun parseAnalysisStringList(obj: JSONObject, key: String): List<String> {
        val arr = obj.optJSONArray(key) ?: return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val value = arr.optString(i).trim()
                if (value.isNotBlank()) add(value)
            }
        }
    }

    /**
     * Absent string fields become empty strings. The arguments are positional, so their order must
     * match the AnalysisResult constructor.
     */
    internal fun parseAnalysis(json: JSONObject): AnalysisResult = AnalysisResult(
        json.optString("title"),
        json.optString("clean_text"),
        json.optString("summary"),
        parseAnalysisStringList(json, "key_points"),
        parseAnalysisStringList(json, "tasks"),
        json.optString("what_they_want")
    )

    /**
     * Entries that are not objects are skipped. A missing time defaults to -1 and is rejected, so
     * only segments with start ≥ 0, end > start and non-blank text are kept; start 1000 with end
     * 1000 is dropped.
     */
    private fun parseSubtitleSegments(root: JSONObject): List<SubtitleSegment> {
        val array = root.optJSONArray("subtitle_segments") ?: return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val startMs = item.optLong("start_ms", -1L)
                val endMs = item.optLong("end_ms", -1L)
                val text = item.optString("text").trim()
                if (startMs >= 0L && endMs > startMs && text.isNotBlank()) {
                    add(SubtitleSegment(startMs, endMs, text))
                }
            }
        }
    }
}
