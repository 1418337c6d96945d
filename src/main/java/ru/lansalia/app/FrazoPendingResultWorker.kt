/*
 * Background WorkManager job that finishes one stored operation, named by an id in its input data.
 * It reads the matching record, polls the transcription API until a result arrives, saves the
 * result to history, deletes the record and then posts a notification. It returns success when the
 * work is done or the record is gone, and failure for a missing id, a record already marked
 * "error" or a recognised terminal error. In every other case it returns retry so that WorkManager
 * schedules another run. Terminal errors are written back through markFailed, so a later run stops
 * at the state check.
 */
package ru.lansalia.app

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

class FrazoPendingResultWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val operationId = inputData.getString(KEY_OPERATION_ID)
        // Without an id there is nothing to look up, so the job fails instead of retrying.
        if (operationId.isNullOrBlank()) return Result.failure()
        val pending = FrazoPendingOperations.list(applicationContext)
            .firstOrNull { it.operationId == operationId }
            ?: return Result.success()
        // An earlier run recorded a terminal error here, so this run fails without calling the
        // backend.
        if (pending.state == "error") return Result.failure()
        return try {
            FrazoAuth.init(applicationContext)
            var analysis: AnalysisResult? = null
            // Poll up to 60 times, 5 seconds apart.
            for (attempt in 0 until 60) {
                // When WorkManager stops the worker, retry asks for the job to be scheduled again.
                if (isStopped) return Result.retry()
                analysis = TranscriptionApi.checkSavedFileOperation(operationId)
                // A null result means the operation is not ready yet. The worst case is 60 polls
                // with 5000 ms between them, which adds about 300 s of waiting on top of the call
                // time.
                if (analysis != null) break
                delay(5000)
            }
            val result = analysis
            if (result != null) {
                try {
                    HistoryStore.addFileAnalysis(applicationContext, result, pending.fileName)
                    // The record is removed only after the history write returns, so if
                    // addFileAnalysis throws, the record stays for the next run.
                    FrazoPendingOperations.remove(applicationContext, operationId)
                    // The result is already saved, so a notification failure is only logged and
                    // the job still succeeds.
                    runCatching {
                        FrazoResultNotifier.notifyReady(applicationContext, operationId)
                    }.onFailure { Log.w("FRAZO_BACKGROUND", "Notification: ${it.javaClass.simpleName}") }
                    Log.i("FRAZO_BACKGROUND", "Analysis saved")
                    Result.success()
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Failures while saving or removing go through the same classification as
                    // polling failures.
                    classifyFailure(error, operationId)
                }
            } else {
                // All 60 polls came back empty, so the job retries later.
                Result.retry()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            classifyFailure(error, operationId)
        }
    }

    /**
     * Matches substrings of the lowercased message. For example, "Unexpected transcription status:
     * FAILED" maps to "transcription_failed". A null or unmatched message leads to retry.
     */
    private fun classifyFailure(error: Exception, operationId: String): Result {
        val message = (error.message ?: "").lowercase()
        val terminalCode = when {
            "frazo_speaker_job_error" in message -> "speaker_error"
            "frazo_speaker_job_interrupted" in message -> "speaker_interrupted"
            "frazo_speaker_job_not_started" in message -> "speaker_not_started"
            "unexpected transcription status: error" in message -> "transcription_error"
            "unexpected transcription status: failed" in message -> "transcription_failed"
            "unexpected transcription status: cancelled" in message -> "transcription_cancelled"
            "backend returned ready without analysis" in message -> "invalid_result"
            else -> null
        }
        return if (terminalCode != null) {
            try {
                // After this write succeeds, the next run stops at the "error" check. If the write
                // throws, the job retries so that the code can be recorded later.
                FrazoPendingOperations.markFailed(applicationContext, operationId, terminalCode)
                Log.e("FRAZO_BACKGROUND", "Terminal error: $terminalCode")
                Result.failure()
            } catch (persistError: Exception) {
                Log.w("FRAZO_BACKGROUND", "Failure status not persisted", persistError)
                Result.retry()
            }
        } else {
            Log.w("FRAZO_BACKGROUND", "Background check: ${error.javaClass.simpleName}")
            Result.retry()
        }
    }

    companion object {
        /**
         * Input data key that doWork reads the operation id from.
         */
        const val KEY_OPERATION_ID = "frazo_operation_id"
    }
}
