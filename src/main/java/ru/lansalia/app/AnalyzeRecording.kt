/*
 * Sends a recorded file for transcription and updates the Compose screen flags based on the
 * outcome. On success, the result is stored in state and history, and the app moves from the
 * processing screen to the result screen. A background-accepted exception counts as acceptance,
 * and the app may ask once for notification permission. Other failures are sorted by their
 * lowercased text: balance failures refresh usage and open the zero-balance dialog, and the rest
 * show a toast. Every path ends with processingScreen set to false.
 */
package ru.lansalia.app

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState

suspend fun MainActivity.analyzeRecording(
    uri: Uri,
    fileName: String,
    speakerSeparation: Boolean,
    hasZeroFrazoBalance: Boolean,
    analysisResult: MutableState<AnalysisResult>,
    processingScreen: MutableState<Boolean>,
    resultScreen: MutableState<Boolean>,
    frazoUsage: MutableState<FrazoUsage?>,
    zeroBalanceDialogVisible: MutableState<Boolean>
) {
    try {
        // If this call or the history write throws, control goes to the catch block, so
        // analysisResult may already hold the new result there.
        val result = TranscriptionApi.transcribeFile(
            context = this,
            uri = uri,
            fileName = fileName,
            speakerSeparation = speakerSeparation
        )

        analysisResult.value = result
        HistoryStore.addRecordAnalysis(this, result)

        Log.d("FRAZO_HISTORY", "Saved RECORD analysis: ${result.title}")
        Log.d("FRAZO_RECORD", "REAL RECORDING READY: ${result.title}")

        processingScreen.value = false
        resultScreen.value = true
    } catch (error: Exception) {
        // This exception type skips error logging and the balance checks, and the result screen
        // stays hidden.
        if (error is FrazoBackgroundAcceptedException) {
            // Ask for the notification permission only once, so the user can be told when the background job ends
            if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                // The flag lives in its own private preferences file, so once it is set the
                // request is never repeated, even if the user denied it.
                val prefs = getSharedPreferences(
                    "frazo_notification_permissions",
                    Context.MODE_PRIVATE
                )
                val alreadyAsked = prefs.getBoolean("asked", false)
                if (!alreadyAsked) {
                    // The flag is written before the request is made.
                    prefs.edit().putBoolean("asked", true).apply()
                    requestPermissions(
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                        17043
                    )
                }
            }

            processingScreen.value = false
            Toast.makeText(
                this,
                "Файл принят. Обработка продолжается в фоне.",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        Log.e("FRAZO_RECORD", "Real recording analysis failed", error)
        // A null message becomes empty, and lowercasing makes the checks case-insensitive; for
        // example, "HTTP 402 Payment Required" matches two of the phrases.
        val message = error.message.orEmpty().lowercase()
        // The server reports an exhausted balance only through the error text
        val isInsufficientBalance = message.contains("insufficient_balance") ||
                message.contains("insufficient balance") ||
                message.contains("not enough balance") ||
                message.contains("not enough minutes") ||
                message.contains("balance exhausted") ||
                message.contains("payment required") ||
                message.contains("http 402") ||
                message.contains("status 402")

        // The caller's zero-balance flag sends any failure here, even a timeout, before the
        // keyword toasts are considered.
        if (hasZeroFrazoBalance || isInsufficientBalance) {
            Log.d(
                "FRAZO_BALANCE_EMPTY",
                message
            )
            // If the usage refresh fails, it is only logged, so the dialog still opens with the
            // previous usage value.
            try {
                frazoUsage.value = UsageApi.getUsage()
            } catch (refreshError: Exception) {
                Log.w("FRAZO_BALANCE_EMPTY", "Usage refresh failed", refreshError)
            }
            processingScreen.value = false
            zeroBalanceDialogVisible.value = true
            return
        }

        val userMessage = when {
            // The checks run in order, so a message containing both "no speech recognized" and
            // "timeout" gets the speech toast.
            message.contains("no speech recognized") ||
                    message.contains("text is empty") ->
                "Не удалось распознать речь"
            message.contains("timeout") ||
                    message.contains("timed out") ->
                "Обработка записи заняла слишком много времени"
            else ->
                "Не удалось обработать запись"
        }
        Toast.makeText(
            this,
            userMessage,
            Toast.LENGTH_LONG
        ).show()
        processingScreen.value = false
    }
}
