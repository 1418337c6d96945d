/*
 * Describes media ready for upload, optionally backed by a temporary copy that cleanup deletes.
 */
package ru.lansalia.app

import android.net.Uri
import android.util.Log
import java.io.File

data class PreparedMediaUpload(
    val uri: Uri,
    val fileName: String,
    val contentType: String,
    val temporaryFile: File? = null
) {
    /**
     * Does nothing without a temporary file or when it is already gone; the log records whether
     * deletion succeeded.
     */
    fun cleanup() {
        temporaryFile?.let { file ->
            if (file.exists()) {
                Log.d("FRAZO_MEDIA", "Temporary audio deleted=${file.delete()} file=${file.name}")
            }
        }
    }
}
