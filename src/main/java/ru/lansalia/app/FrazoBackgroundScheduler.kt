/*
 * Schedules FrazoPendingResultWorker for an operation id, requiring a connected network and
 * backing off exponentially from 30 seconds; restorePending re-enqueues stored operations with
 * speaker separation that are not in the error state.
 */
package ru.lansalia.app

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

object FrazoBackgroundScheduler {
    fun enqueue(context: Context, operationId: String) {
        // Rejects a blank id with IllegalArgumentException before anything is scheduled.
        require(operationId.isNotBlank())
        val request = OneTimeWorkRequestBuilder<FrazoPendingResultWorker>()
            .setInputData(workDataOf(FrazoPendingResultWorker.KEY_OPERATION_ID to operationId))
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build(),
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30L, TimeUnit.SECONDS)
            .build()
        // KEEP leaves existing unfinished work under the same frazo_result_ name in place, so
        // repeated calls do not duplicate it.
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            "frazo_result_$operationId",
            ExistingWorkPolicy.KEEP,
            request,
        )
    }

    fun restorePending(context: Context) {
        FrazoPendingOperations.list(context)
            .filter { it.speakerSeparation && it.state != "error" }
            .forEach { enqueue(context, it.operationId) }
    }
}
