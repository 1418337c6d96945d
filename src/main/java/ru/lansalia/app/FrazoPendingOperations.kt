/*
 * Keeps one JSON record per pending operation in private shared preferences, keyed by the prefix
 * plus the operation id. saveFile creates a record, list reads every record back ordered by
 * creation time, markFailed rewrites an existing record with an error state, and remove deletes
 * it. Every method is synchronized on the object, so markFailed's read-modify-write cannot
 * interleave with another of these calls in the same process. Writes use commit and throw
 * IllegalStateException when it reports failure.
 */
package ru.lansalia.app

import android.content.Context
import org.json.JSONObject

object FrazoPendingOperations {
    private const val PREFS = "frazo_pending_operations_v1"
    private const val PREFIX = "job_"

    @Synchronized
    fun saveFile(
        context: Context,
        operationId: String,
        fileName: String,
        speakerSeparation: Boolean
    ) {
        // A blank id would reduce the key to the bare prefix, so require throws
        // IllegalArgumentException instead.
        require(operationId.isNotBlank())
        val item = JSONObject().apply {
            put("operationId", operationId)
            put("fileName", fileName)
            put("speakerSeparation", speakerSeparation)
            // list sorts on this value, so the oldest operations come first.
            put("createdAt", System.currentTimeMillis())
        }
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(PREFIX + operationId, item.toString())
            .commit()
            .also { saved -> check(saved) { "Failed to persist FRAZO operation" } }
    }

    @Synchronized
    fun list(context: Context): List<PendingFrazoOperation> =
        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .all
            .entries
            .filter { it.key.startsWith(PREFIX) }
            .mapNotNull { entry ->
                runCatching {
                    // A value that is not a String, is not valid JSON or lacks operationId throws
                    // inside runCatching and is dropped by mapNotNull, so the rest of the list
                    // still loads.
                    val item = JSONObject(entry.value as String)
                    PendingFrazoOperation(
                        operationId = item.getString("operationId"),
                        fileName = item.optString("fileName"),
                        speakerSeparation = item.optBoolean("speakerSeparation"),
                        createdAt = item.optLong("createdAt"),
                        state = item.optString("state", "processing")
                    )
                }.getOrNull()
            }
            .sortedBy { it.createdAt }

    @Synchronized
    fun markFailed(context: Context, operationId: String, errorCode: String) {
        val preferences = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val key = PREFIX + operationId
        // An unknown id returns quietly, so markFailed never creates a record.
        val existing = preferences.getString(key, null) ?: return
        val item = JSONObject(existing).apply {
            put("state", "error")
            // Codes longer than 80 characters are cut, so a 100-character code is stored as its
            // first 80.
            put("errorCode", errorCode.take(80))
        }
        check(preferences.edit().putString(key, item.toString()).commit()) {
            "Cannot save FRAZO failure status"
        }
    }

    @Synchronized
    fun remove(context: Context, operationId: String) {
        // Removing a key that does not exist still commits normally, so check only fails when the
        // write itself fails.
        check(
            context.applicationContext
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .remove(PREFIX + operationId)
                .commit()
        ) { "Failed to remove FRAZO operation" }
    }
}
