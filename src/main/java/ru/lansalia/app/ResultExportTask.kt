/*
 * Creates an export file for an analysis result on the IO dispatcher and then shares it. Any
 * exception from either step is logged and shown as a long toast.
 */
package ru.lansalia.app

import android.content.Context
import android.util.Log
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runResultExport(
    context: Context,
    format: ResultExportFormat,
    title: String,
    result: AnalysisResult
) {
    try {
        val file = withContext(Dispatchers.IO) {
            ResultExporter.createFile(context, format, title, result)
        }
        // Sharing runs on the caller's dispatcher once the file has been created.
        ResultExporter.shareFile(context, file)
    } catch (error: Exception) {
        Log.e("FRAZO_EXPORT", "Export failed", error)
        Toast.makeText(context, "Не удалось создать файл", Toast.LENGTH_LONG).show()
    }
}
