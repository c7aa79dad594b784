/*
 * Schedules each model download as a unique one-time DownloadWorker job named after the model id.
 * It also offers cancellation and a flow of every tagged download job's state. The input keys are
 * DownloadWorker's constants, so both sides must stay in step.
 */
package pl.valnevo.gemmaserver.download

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import pl.valnevo.gemmaserver.model.DownloadableModel

/** Enqueues/observes model downloads as unique WorkManager jobs. */
class ModelDownloadManager(context: Context) {
    private val workManager = WorkManager.getInstance(context)

    @Suppress("LongMethod")
    fun enqueue(model: DownloadableModel, wifiOnly: Boolean) {
        // Wi-Fi-only maps to any unmetered network, and otherwise any connection is enough.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(if (wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
            .build()
        // The shared tag feeds statuses(), and the model-id tag lets callers pick out one model's
        // jobs.
        val request = OneTimeWorkRequestBuilder<DownloadWorker>()
            .setInputData(workDataOf(
                DownloadWorker.KEY_URL to model.url,
                DownloadWorker.KEY_FILE to model.fileName,
                DownloadWorker.KEY_ID to model.id,
                DownloadWorker.KEY_EXPECTED to model.approxBytes,
            ))
            .setConstraints(constraints)
            .addTag(DownloadWorker.TAG)
            .addTag(model.id)
            .setBackoffCriteria(BackoffPolicy.LINEAR, 30, TimeUnit.SECONDS)
            .build()
        // With KEEP, a new request is dropped while a job under this name is still unfinished.
        workManager.enqueueUniqueWork(uniqueName(model.id), ExistingWorkPolicy.KEEP, request)
    }

    fun cancel(modelId: String) {
        workManager.cancelUniqueWork(uniqueName(modelId))
    }

    /**
     * Shared by enqueue and cancel so that both address the same job.
     */
    private fun uniqueName(modelId: String): String = "dl-$modelId"

    /**
     * Returns jobs by the shared tag, so one list covers the downloads of all models.
     */
    fun statuses(): Flow<List<WorkInfo>> =
        workManager.getWorkInfosByTagFlow(DownloadWorker.TAG)
}
