/*
 * Sends typed text for analysis; on success it saves the result to state and history and switches
 * to the result screen, while any exception is logged and only hides the processing screen.
 */
package ru.lansalia.app

import android.util.Log
import androidx.compose.runtime.MutableState

suspend fun MainActivity.analyzeTextInput(
    text: String,
    analysisResult: MutableState<AnalysisResult>,
    processingScreen: MutableState<Boolean>,
    resultScreen: MutableState<Boolean>
) {
    try {
        val result = AnalysisApi.analyzeText(text)
        analysisResult.value = result
        HistoryStore.addTextAnalysis(this, result)
        Log.d("FRAZO_HISTORY", "Saved text analysis")
        processingScreen.value = false
        resultScreen.value = true
    } catch (error: Exception) {
        Log.e("FRAZO", "Analyze text failed", error)
        processingScreen.value = false
    }
}
