/*
 * Runs one model download in the background and turns its outcome into a WorkManager result. It
 * reads the URL, file name, id and expected size from the input data and collects the
 * ModelDownloader flow into a file under the external models directory. It mirrors whole-percent
 * progress both to the worker's progress data and to an ongoing notification. The worker is made
 * foreground before the download starts. The result comes from the last Done or Failed event, and
 * classifyFailure decides between a terminal failure and a retry.
 */
package pl.valnevo.gemmaserver.download

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.io.File
import okhttp3.OkHttpClient
import pl.valnevo.gemmaserver.R
import pl.valnevo.gemmaserver.model.DownloadProgress
import pl.valnevo.gemmaserver.model.ModelDownloader

/**
 * WorkManager model download: foreground notification, progress via setProgress,
 * validation failures as terminal failures, other failures retried.
 */
class DownloadWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        // A missing URL or file name fails at once with no output data, so it is never retried.
        val url = inputData.getString(KEY_URL) ?: return Result.failure()
        val fileName = inputData.getString(KEY_FILE) ?: return Result.failure()
        // An absent id becomes an empty string, which still goes into the progress and result
        // data.
        val modelId = inputData.getString(KEY_ID).orEmpty()
        // This is 0 when absent and is passed to the downloader as the expected size.
        val expected = inputData.getLong(KEY_EXPECTED, 0L)
        val target = File(File(applicationContext.getExternalFilesDir(null), "models"), fileName)

        // The foreground notification is set up at 0% before any network work begins.
        setForeground(foregroundInfo(modelId, 0))
        setProgress(workDataOf(KEY_ID to modelId, KEY_PROGRESS to 0))

        // Each run, including each retry, builds its own HTTP client.
        val downloader = ModelDownloader(OkHttpClient(), null)
        var result: Result? = null
        // Starting at -1 makes the first Downloading event publish, even when it is at 0%.
        var lastPct = -1
        downloader.download(url, target, expected).collect { progress ->
            when (progress) {
                is DownloadProgress.Downloading -> {
                    // Multiplying before dividing keeps integer precision: 250 of 1000 bytes gives
                    // 25. A total of 0 or less reports 0, which also makes the notification bar
                    // indeterminate.
                    val pct = if (progress.totalBytes > 0) {
                        (progress.bytesDownloaded * 100 / progress.totalBytes).toInt()
                    } else 0
                    // Progress and the notification are updated only when the whole percent
                    // changes.
                    if (pct != lastPct) {
                        lastPct = pct
                        setProgress(workDataOf(KEY_ID to modelId, KEY_PROGRESS to pct))
                        notifyProgress(modelId, pct)
                    }
                }
                is DownloadProgress.Done -> result = Result.success(workDataOf(KEY_ID to modelId))
                is DownloadProgress.Failed -> {
                    // Validation failures are terminal; other errors retry.
                    result = classifyFailure(progress.message, modelId)
                }
            }
        }
        // If the flow ends with neither Done nor Failed, the run counts as a success.
        return result ?: Result.success(workDataOf(KEY_ID to modelId))
    }

    /**
     * Maps a download failure to a Work result: data-integrity failures ("not a valid",
     * "too small") are terminal on the first attempt; other errors retry until
     * [MAX_ATTEMPTS] attempts have run.
     */
    internal fun classifyFailure(message: String, modelId: String): Result = when {
        // These case-insensitive substring checks are tested first, so they end the work even on
        // the first attempt.
        message.contains("not a valid", ignoreCase = true) ||
            message.contains("too small", ignoreCase = true) ->
            Result.failure(workDataOf(KEY_ID to modelId, KEY_ERROR to message))
        // runAttemptCount is 0 on the first run, so counts 0 to 4 return retry and the run with
        // count 5 fails, carrying the message under KEY_ERROR.
        runAttemptCount >= MAX_ATTEMPTS ->
            Result.failure(workDataOf(KEY_ID to modelId, KEY_ERROR to message))
        else -> Result.retry()
    }

    private fun foregroundInfo(modelId: String, pct: Int): ForegroundInfo {
        val notif = buildNotification(modelId, pct)
        // On API 34 and above the foreground info also declares the data-sync service type.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ForegroundInfo(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(NOTIF_ID, notif)
        }
    }

    internal fun notifyProgress(modelId: String, pct: Int) {
        // Posting under NOTIF_ID replaces the foreground notification instead of adding a second
        // one.
        val nm = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(NOTIF_ID, buildNotification(modelId, pct))
    }

    /**
     * The channel is checked on every build, and the bar is indeterminate only at exactly 0%.
     */
    private fun buildNotification(modelId: String, pct: Int): Notification {
        ensureChannel()
        return Notification.Builder(applicationContext, CHANNEL_ID)
            .setContentTitle(applicationContext.getString(R.string.download_notif_title, modelId))
            .setContentText("$pct%")
            .setSmallIcon(R.drawable.ic_server)
            .setProgress(100, pct, pct == 0)
            .setOngoing(true)
            .build()
    }

    private fun ensureChannel() {
        val nm = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only when missing, so repeated builds do not register it again.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "GemServ downloads", NotificationManager.IMPORTANCE_LOW)
            )
        }
    }

    companion object {
        const val TAG = "model-download"
        const val KEY_URL = "url"
        const val KEY_FILE = "file"
        const val KEY_ID = "id"
        const val KEY_EXPECTED = "expected"
        const val KEY_PROGRESS = "progress"
        const val KEY_ERROR = "error"
        private const val CHANNEL_ID = "gemserv_downloads"
        /**
         * The foreground info and the progress updates share this id, so both target one
         * notification.
         */
        private const val NOTIF_ID = 2

        /** Transient-failure retry bound before a terminal failure. */
        private const val MAX_ATTEMPTS = 5
    }
}
