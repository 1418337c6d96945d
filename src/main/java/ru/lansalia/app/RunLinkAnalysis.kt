/*
 * Runs one transcription of a media link and maps the outcome onto UI callbacks the same way as
 * the file flow. There is no background-accepted branch, so every exception goes through balance
 * detection or a toast. The link messages add download and invalid-link cases.
 */
package ru.lansalia.app

import android.util.Log
import android.widget.Toast

/**
 * Unlike the file flow, this takes no Context for the transcription call. Only the link is sent.
 */
suspend fun runLinkAnalysis(
    link: String,
    activity: MainActivity,
    hasZeroFrazoBalance: Boolean,
    analysisResult: (AnalysisResult) -> Unit,
    processingScreen: (Boolean) -> Unit,
    resultScreen: (Boolean) -> Unit,
    frazoUsage: (FrazoUsage) -> Unit,
    zeroBalanceDialogVisible: (Boolean) -> Unit
) {
    try {
        val result = TranscriptionApi.transcribeLink(
            link
        )

        analysisResult(result)

        // Link results go through the file-history call, with a fixed label in place of a file
        // name.
        HistoryStore.addFileAnalysis(
            activity,
            result,
            "Ссылка"
        )

        Log.d(
            "FRAZO_LINK",
            "REAL LINK ANALYSIS READY: ${result.title}"
        )

        processingScreen(false)
        resultScreen(true)

        return
    } catch (e: Exception) {
        Log.e(
            "FRAZO_LINK",
            "Real link analysis failed",
            e
        )

        val message = e.message.orEmpty()
        val normalized = message.lowercase()
        // Same rule as the file flow: hasZeroFrazoBalance alone forces the balance dialog,
        // whatever the message says.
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
                // A usage refresh failure is logged and does not stop the dialog.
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

        // The first matching branch wins. "unable to extract: timed out" yields the download
        // message, because that branch comes before the timeout branch.
        val humanMessage = when {
            normalized.contains("no speech recognized") ||
                normalized.contains("text is empty") ->
                "В видео не удалось распознать речь"

            normalized.contains("could not download media from link") ||
                normalized.contains("unsupported url") ||
                normalized.contains("unable to extract") ->
                "Не удалось загрузить медиа по этой ссылке"

            normalized.contains("timeout") || normalized.contains("timed out") ->
                "Обработка ссылки заняла слишком много времени"

            // This is checked after the download and timeout cases, so a message containing both
            // phrases gets the earlier text.
            normalized.contains("invalid link") ->
                "Проверьте правильность ссылки"

            else ->
                "Не удалось обработать ссылку"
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
