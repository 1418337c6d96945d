/*
 * Runs one transcription of a picked file and turns the outcome into UI state through the caller's
 * callbacks. On success the result is passed to analysisResult and saved to HistoryStore, and the
 * processing screen gives way to the result screen. A FrazoBackgroundAcceptedException is not
 * treated as a failure: it may request notification permission once and shows a toast instead of a
 * result. Any other exception is sorted by substring checks on its lowercased message into an
 * empty-balance case, which opens the zero-balance dialog, or a toast.
 */
package ru.lansalia.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import android.widget.Toast

/**
 * Every exit path calls processingScreen(false) once, and resultScreen(true) is only reached on
 * success.
 */
suspend fun runFileAnalysis(
    activity: MainActivity,
    uri: Uri,
    fileName: String,
    speakerSeparation: Boolean,
    hasZeroFrazoBalance: Boolean,
    analysisResult: (AnalysisResult) -> Unit,
    processingScreen: (Boolean) -> Unit,
    resultScreen: (Boolean) -> Unit,
    frazoUsage: (FrazoUsage) -> Unit,
    zeroBalanceDialogVisible: (Boolean) -> Unit
) {
    try {
        val result = TranscriptionApi.transcribeFile(
            activity,
            uri,
            fileName,
            speakerSeparation
        )

        // The result is published before the history write and the screen switch, so the result
        // screen has data when it appears.
        analysisResult(result)

        HistoryStore.addFileAnalysis(
            activity,
            result,
            fileName
        )

        Log.d(
            "FRAZO_HISTORY",
            "Saved FILE analysis: ${result.title}"
        )

        Log.d(
            "FRAZO_TRANSCRIBE",
            "REAL FILE ANALYSIS READY: ${result.title}"
        )

        processingScreen(false)
        resultScreen(true)

        return
    } catch (exception: Exception) {
        // This check must come before the error log and the message parsing, so this exception
        // never reaches the balance or failure branches.
        if (exception is FrazoBackgroundAcceptedException) {
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices skip
            // the request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) {
                val prefs = activity.getSharedPreferences(
                    "frazo_notification_permissions",
                    Context.MODE_PRIVATE
                )

                val alreadyAsked = prefs.getBoolean(
                    "asked",
                    false
                )

                // The flag is stored before the request, so the prompt is shown at most once, even
                // if the user dismisses it.
                if (!alreadyAsked) {
                    prefs.edit().putBoolean(
                        "asked",
                        true
                    ).apply()

                    // The activity's permission-result callback receives 17043 as the request
                    // code.
                    activity.requestPermissions(
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                        17043
                    )
                }
            }

            processingScreen(false)

            Toast.makeText(
                activity,
                "Файл принят. Обработка продолжается в фоне.",
                Toast.LENGTH_LONG
            ).show()

            return
        }

        Log.e(
            "FRAZO_TRANSCRIBE",
            "Real file analysis failed",
            exception
        )

        val message = exception.message.orEmpty()
        val normalized = message.lowercase()
        // The caller's flag overrides the message. With the flag true, even a timeout error opens
        // the balance dialog. A message such as "HTTP 402 Payment Required" lowercases to "http
        // 402 payment required" and matches.
        val isBalanceExhausted = hasZeroFrazoBalance ||
                (
                    normalized.contains("insufficient_balance") ||
                    normalized.contains("insufficient balance") ||
                    normalized.contains("not enough balance") ||
                    normalized.contains("not enough minutes") ||
                    normalized.contains("balance exhausted") ||
                    normalized.contains("payment required") ||
                    normalized.contains("http 402") ||
                    normalized.contains("status 402")
                )

        if (isBalanceExhausted) {
            Log.d("FRAZO_BALANCE_EMPTY", normalized)

            try {
                // A failed usage refresh is only logged. The dialog is still shown with whatever
                // usage the caller already held.
                frazoUsage(UsageApi.getUsage())
            } catch (usageException: Exception) {
                Log.w(
                    "FRAZO_BALANCE_EMPTY",
                    "Usage refresh failed",
                    usageException
                )
            }

            processingScreen(false)
            zeroBalanceDialogVisible(true)
            return
        }

        // Branches are tested in order and the first match wins. "could not convert: timed out"
        // gets the conversion message, not the timeout one.
        val humanMessage = when {
            normalized.contains("no speech recognized") ||
                normalized.contains("text is empty") ->
                "В файле не удалось распознать речь"

            normalized.contains("no usable audio") ||
                normalized.contains("contains no usable audio") ->
                "В файле не найден звук"

            normalized.contains("could not convert") ->
                "Не удалось обработать файл"

            normalized.contains("timeout") || normalized.contains("timed out") ->
                "Обработка заняла слишком много времени"

            else ->
                "Не удалось обработать файл"
        }

        Toast.makeText(
            activity,
            humanMessage,
            Toast.LENGTH_LONG
        ).show()

        processingScreen(false)
        return
    }
}
