/*
 * Keeps up to 100 analysis results as one JSON array string under a single key in private shared
 * preferences. Each add method builds an entry with a preview and fallback title, then reloads the
 * whole list, puts the new entry first, trims it to the limit and rewrites it. load parses that
 * string back, filling defaults for missing fields. delete filters the list by id. Every change is
 * a full read, modify and rewrite of the stored array, and save and load must use the same JSON
 * keys.
 */
package ru.lansalia.app

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

object HistoryStore {
    private const val PREFS_NAME = "frazo_history"
    private const val KEY_ITEMS = "items"
    private const val MAX_ITEMS = 100

    fun addTextAnalysis(context: Context, result: AnalysisResult) {
        val now = System.currentTimeMillis()
        // Uses the first non-blank of summary, whatTheyWant and cleanText. For example, a blank
        // summary and whatTheyWant with a 300-character cleanText keep its first 120 trimmed
        // characters.
        val preview = (result.summary.ifBlank { result.whatTheyWant.ifBlank { result.cleanText } })
            .trim()
            .take(120)

        // The id is the creation time in milliseconds. Two entries saved in the same millisecond
        // share an id, and delete then removes both.
        val entry = HistoryEntry(
            id = now.toString(),
            type = HistoryEntryType.TEXT,
            title = result.title.trim().ifBlank { "Разбор текста" },
            preview = preview,
            createdAt = now,
            result = result,
        )

        val entries = load(context).toMutableList()
        // The newest entry goes to index 0, so take(MAX_ITEMS) drops the oldest. With 100 stored,
        // adding one discards the previous last entry.
        entries.add(0, entry)
        save(context, entries.take(MAX_ITEMS))
    }

    /**
     * Same flow as addTextAnalysis, but with the RECORD type and its own fallback title.
     */
    fun addRecordAnalysis(context: Context, result: AnalysisResult) {
        val now = System.currentTimeMillis()
        val preview = (result.summary.ifBlank { result.whatTheyWant.ifBlank { result.cleanText } })
            .trim()
            .take(120)

        val entry = HistoryEntry(
            id = now.toString(),
            type = HistoryEntryType.RECORD,
            title = result.title.trim().ifBlank { "Разбор записи" },
            preview = preview,
            createdAt = now,
            result = result,
        )

        val entries = load(context).toMutableList()
        entries.add(0, entry)
        save(context, entries.take(MAX_ITEMS))
    }

    fun addFileAnalysis(context: Context, result: AnalysisResult, fileName: String) {
        val now = System.currentTimeMillis()
        // Drops only the last extension: "talk.final.m4a" gives "talk.final", a name without a dot
        // stays whole, and ".mp4" turns blank and gets the fallback title.
        val baseName = fileName.substringBeforeLast(".").trim().ifBlank { "Разбор файла" }
        val preview = (result.summary.ifBlank { result.whatTheyWant.ifBlank { result.cleanText } })
            .trim()
            .take(120)

        // With no dot the extension is empty. "Clip.MP4" lowercases to "mp4" and becomes VIDEO,
        // while "notes" stays FILE.
        val extension = fileName.substringAfterLast(".", "").lowercase()
        val isVideo = extension in setOf("mp4", "mov", "m4v", "mkv", "webm")

        val entry = HistoryEntry(
            id = now.toString(),
            type = if (isVideo) HistoryEntryType.VIDEO else HistoryEntryType.FILE,
            title = result.title.trim().ifBlank { baseName },
            preview = preview,
            createdAt = now,
            result = result,
        )

        val entries = load(context).toMutableList()
        entries.add(0, entry)
        save(context, entries.take(MAX_ITEMS))
    }

    fun load(context: Context): List<HistoryEntry> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val rawJson = prefs.getString(KEY_ITEMS, "[]")
        // Any failure, such as malformed JSON or a non-object element, yields an empty list. The
        // next add then saves over the unreadable data with just the new entry.
        return try {
            val array = JSONArray(rawJson ?: "[]")
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    add(
                        HistoryEntry(
                            id = item.optString("id"),
                            type = runCatching {
                                // valueOf throws on an unknown name, so runCatching maps any
                                // unrecognised stored type to TEXT.
                                HistoryEntryType.valueOf(item.optString("type", HistoryEntryType.TEXT.name))
                            }.getOrDefault(HistoryEntryType.TEXT),
                            title = item.optString("title", "Разбор"),
                            preview = item.optString("preview"),
                            createdAt = item.optLong("created_at"),
                            result = analysisResultFromJson(item.optJSONObject("result") ?: JSONObject()),
                        ),
                    )
                }
            }
        } catch (e: Exception) {
            Log.e("FRAZO_HISTORY", "History load failed", e)
            emptyList()
        }
    }

    fun delete(context: Context, id: String) {
        val entries = load(context)
        val updated = entries.filterNot { it.id == id }
        // Nothing matched, so the stored data is left unwritten.
        if (updated.size == entries.size) return
        save(context, updated)
    }

    private fun save(context: Context, entries: List<HistoryEntry>) {
        val array = JSONArray()
        entries.forEach { entry ->
            array.put(
                JSONObject()
                    .put("id", entry.id)
                    .put("type", entry.type.name)
                    .put("title", entry.title)
                    .put("preview", entry.preview)
                    .put("created_at", entry.createdAt)
                    .put("result", analysisResultToJson(entry.result)),
            )
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a load right after sees the change.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ITEMS, array.toString())
            .apply()
    }

    /**
     * Key names here must match those read in analysisResultFromJson, or the fields come back
     * blank.
     */
    private fun analysisResultToJson(result: AnalysisResult): JSONObject =
        JSONObject()
            .put("title", result.title)
            .put("clean_text", result.cleanText)
            .put("summary", result.summary)
            .put("key_points", JSONArray(result.keyPoints))
            .put("tasks", JSONArray(result.tasks))
            .put("what_they_want", result.whatTheyWant)
            .put(
                "subtitle_segments",
                JSONArray().apply {
                    result.subtitleSegments.forEach { segment ->
                        put(
                            JSONObject()
                                .put("start_ms", segment.startMs)
                                .put("end_ms", segment.endMs)
                                .put("text", segment.text),
                        )
                    }
                },
            )

    private fun analysisResultFromJson(json: JSONObject): AnalysisResult =
        AnalysisResult(
            title = json.optString("title"),
            cleanText = json.optString("clean_text"),
            summary = json.optString("summary"),
            keyPoints = json.optJSONArray("key_points").toStringList(),
            tasks = json.optJSONArray("tasks").toStringList(),
            whatTheyWant = json.optString("what_they_want"),
            subtitleSegments = json.optJSONArray("subtitle_segments").toSubtitleSegments(),
        )

    /**
     * Strings are trimmed and blank ones dropped. For example, ["a", " ", ""] reads back as ["a"].
     */
    private fun JSONArray?.toStringList(): List<String> {
        if (this == null) return emptyList()
        return buildList {
            for (index in 0 until length()) {
                optString(index).trim().takeIf { it.isNotBlank() }?.let(::add)
            }
        }
    }

    private fun JSONArray?.toSubtitleSegments(): List<SubtitleSegment> {
        if (this == null) return emptyList()
        return buildList {
            for (index in 0 until length()) {
                // Elements that are not objects are skipped, not treated as errors.
                val item = optJSONObject(index) ?: continue
                // The -1 default makes a missing time fail the check below. A segment with start 0
                // and end 0 is also dropped, since end must exceed start.
                val startMs = item.optLong("start_ms", -1)
                val endMs = item.optLong("end_ms", -1)
                val text = item.optString("text").trim()
                // Skip segments with missing or inverted timings or empty text
                if (startMs >= 0 && endMs > startMs && text.isNotBlank()) {
                    add(
                        SubtitleSegment(
                            startMs = startMs,
                            endMs = endMs,
                            text = text,
                        ),
                    )
                }
            }
        }
    }
}
