/*
 * Stand-in for the speech recognition and language-model side of the backend (stubs/). Neither can
 * be had here, so the answers are worked out plainly from the input, with no canned text: a text's
 * analysis comes from its own sentences, a reply is built from the given context in the asked style,
 * and the "transcript" of media states what was received (name, type, size, length from its WAV or
 * MP4 header, else estimated from its bytes).
 */
package ru.lansalia.stubs

import org.json.JSONArray
import org.json.JSONObject

internal object StubContent {
    // Word starts that mark a request for an action (imperatives, "нужно", "please" and the like).
    private val ACTION = Regex(
        "(?<!\\p{L})(нужно|надо|необходимо|сделай|пришли|отправь|подготовь|проверь|позвони|напиши|" +
            "посмотри|согласуй|не забудь|прошу|просьба|пожалуйста|please|need to|must|should)",
        RegexOption.IGNORE_CASE
    )

    // Sentences end at . ! ? … or a line break; list bullets and "Heading:" lines are dropped.
    fun sentences(text: String): List<String> = text.split('\n')
        .flatMap { it.split(Regex("(?<=[.!?…])\\s+")) }
        .map { it.trim().trimStart('-', '•', '*', '—').trim() }
        .filter { s -> s.any { it.isLetterOrDigit() } && !s.endsWith(":") }

    private fun isAction(s: String) = ACTION.containsMatchIn(s)
    private fun isQuestion(s: String) = s.endsWith("?")

    fun title(text: String): String {
        // Up to six words, ending early where a sentence of three or more words ends.
        val words = text.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val end = (2 until minOf(6, words.size)).firstOrNull { words[it].last() in ".!?…" }?.plus(1) ?: minOf(6, words.size)
        val head = words.take(end).joinToString(" ").trimEnd('.', ',', ';', ':', '!', '?', '…')
        return head.replaceFirstChar { it.uppercase() } + if (end < words.size && words[end - 1].last() !in ".!?…") "…" else ""
    }

    fun analyze(text: String): JSONObject {
        val clean = text.lines().map { it.trim().replace(Regex("\\s+"), " ") }.filter { it.isNotEmpty() }.joinToString("\n")
        val all = sentences(clean)
        val tasks = all.filter(::isAction)
        val wanted = all.filter { isAction(it) || isQuestion(it) }
        return JSONObject()
            .put("title", title(clean))
            .put("clean_text", clean)
            .put("summary", all.firstOrNull().orEmpty())
            .put("key_points", JSONArray(all.drop(1).filter { it !in wanted }.take(5)))
            .put("tasks", JSONArray(tasks))
            .put("what_they_want", wanted.joinToString(" "))
    }

    fun reply(context: String, style: String): String {
        val all = sentences(context).distinctBy { it.lowercase() }
        val asked = all.filter { isAction(it) || isQuestion(it) }.ifEmpty { all.take(1) }
        val items = asked.map { if (isQuestion(it)) it else it.trimEnd('.', '!', '…') }
        val topic = title(all.firstOrNull() ?: context)
        val list = items.joinToString("\n") { "— $it" }
        return when (style) {
            "short" -> "Принято: " + items.joinToString("; ") + if (items.lastOrNull()?.endsWith("?") == true) "" else "."
            "polite" -> "Добрый день! Спасибо за сообщение о «$topic». Обязательно займусь:\n$list\n" +
                "Если нужно что-то уточнить, напишите, пожалуйста."
            "clarify" -> "Уточните, пожалуйста, по теме «$topic»:\n" + items.joinToString("\n") {
                if (isQuestion(it)) "— что важно учесть в ответе на «$it»?" else "— что именно нужно в пункте «$it» и к какому сроку?"
            }
            else -> "Здравствуйте. По теме «$topic»:\n$list\nСделаю и сообщу о результате."
        }
    }

    /** Length in ms and how it was found: WAV header, MP4 header, else bytes at 128 kbit/s. */
    fun mediaLength(bytes: ByteArray): Pair<Long, String> {
        wavLength(bytes)?.let { return it to "по заголовку WAV" }
        mp4Length(bytes, 0, bytes.size)?.let { return it to "по заголовку MP4" }
        return bytes.size * 1000L / 16_000 to "оценка по размеру"
    }

    private fun le32(b: ByteArray, at: Int) =
        (b[at].toLong() and 0xFF) or ((b[at + 1].toLong() and 0xFF) shl 8) or
            ((b[at + 2].toLong() and 0xFF) shl 16) or ((b[at + 3].toLong() and 0xFF) shl 24)

    private fun be(b: ByteArray, at: Int, n: Int): Long = (0 until n).fold(0L) { v, i -> (v shl 8) or (b[at + i].toLong() and 0xFF) }

    private fun tag(b: ByteArray, at: Int) = String(b, at, 4, Charsets.ISO_8859_1)

    private fun wavLength(b: ByteArray): Long? {
        if (b.size < 12 || tag(b, 0) != "RIFF" || tag(b, 8) != "WAVE") return null
        var at = 12
        var byteRate = 0L
        while (at + 8 <= b.size) {
            val size = le32(b, at + 4)
            when (tag(b, at)) {
                "fmt " -> if (at + 16 <= b.size) byteRate = le32(b, at + 16)
                "data" -> return if (byteRate > 0) minOf(size, (b.size - at - 8).toLong()) * 1000 / byteRate else null
            }
            at += 8 + size.toInt() + (size and 1).toInt()
        }
        return null
    }

    // Walks the boxes down through moov to mvhd and reads its duration / timescale.
    private fun mp4Length(b: ByteArray, from: Int, to: Int): Long? {
        var at = from
        while (at + 8 <= to) {
            var size = be(b, at, 4)
            var header = 8
            if (size == 1L && at + 16 <= to) { size = be(b, at + 8, 8); header = 16 }
            if (size == 0L) size = (to - at).toLong()
            if (size < header) return null
            val end = minOf(to.toLong(), at + size).toInt()
            when (tag(b, at + 4)) {
                "moov" -> return mp4Length(b, at + header, end)
                "mvhd" -> {
                    val v1 = b[at + header].toInt() == 1
                    val ts = at + header + if (v1) 20 else 12
                    if (ts + (if (v1) 12 else 8) > end) return null
                    val scale = be(b, ts, 4)
                    val duration = be(b, ts + 4, if (v1) 8 else 4)
                    return if (scale > 0) duration * 1000 / scale else null
                }
            }
            at = end
        }
        return null
    }

    fun formatLength(ms: Long) = "%d:%02d".format(ms / 60_000, ms / 1000 % 60)

    /** The analysis and subtitle segments of received media: what came in, spread over its length. */
    fun mediaResult(transcript: String, lengthMs: Long): Pair<JSONObject, JSONArray> {
        val parts = sentences(transcript).take(lengthMs.coerceIn(1, 1000).toInt())
        val segments = JSONArray()
        parts.forEachIndexed { i, text ->
            segments.put(
                JSONObject().put("start_ms", lengthMs * i / parts.size)
                    .put("end_ms", lengthMs * (i + 1) / parts.size).put("text", text)
            )
        }
        return analyze(transcript) to segments
    }
}
