/*
 * Runs ModelDownloadManager's WorkManager job against MockWebServer on loopback. download()
 * enqueues the job, marks its constraints as met through the test driver, and polls until the work
 * finishes. The tests check these behaviours: resuming from an existing .part file with a Range
 * header, moving the finished file into place, and AppViewModel selecting the model. They also
 * check that nothing is reselected after a restart, that an early stop of the downloader's flow
 * ends cleanly, and that a bad header fails while other errors are retried.
 */
package pl.valnevo.gemmaserver.download

import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pl.valnevo.gemmaserver.TestDevice
import pl.valnevo.gemmaserver.model.DownloadProgress
import pl.valnevo.gemmaserver.model.DownloadableModel
import pl.valnevo.gemmaserver.model.ModelDownloader
import pl.valnevo.gemmaserver.settings.SettingsStore
import pl.valnevo.gemmaserver.ui.AppViewModel

/** Downloads through WorkManager's test driver from a model host on loopback. */
@RunWith(RobolectricTestRunner::class)
class ModelDownloadTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * The body begins with the LITERTLM header, 4,008 characters in all. The failing test sends
     * the same length with a different start.
     */
    private val body = "LITERTLM" + "w".repeat(4000)
    private val target by lazy { File(app.getExternalFilesDir(null), "models/gemma-4-E2B-it.litertlm") }
    /**
     * The partial file sits beside the target, named with a ".part" suffix; the worker resumes
     * from it.
     */
    private val part by lazy { File(target.parentFile, target.name + ".part") }

    @Before
    fun setUp() {
        TestDevice.clearSettings(app)
        // With a synchronous executor the work runs as soon as its constraints are met, with no
        // background scheduling.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        target.parentFile!!.mkdirs()
    }

    @After
    fun tearDown() = server.shutdown()

    private fun download(): WorkInfo {
        // The expected size equals the body length, so a complete transfer matches it exactly.
        val model = DownloadableModel("gemma-4-E2B-it", target.name, server.url("/model").toString(), body.length.toLong())
        ModelDownloadManager(app).enqueue(model, wifiOnly = true)
        val wm = WorkManager.getInstance(app)
        // The unique work name is "dl-" plus the model id; single() fails if more than one job was
        // enqueued.
        val id = wm.getWorkInfosForUniqueWork("dl-${model.id}").get().single().id
        // The job was enqueued Wi-Fi only, so it would stay enqueued unless the test driver
        // reports the constraints as met.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        TestDevice.waitUntil("download") { wm.getWorkInfoById(id).get()!!.state.isFinished }
        return wm.getWorkInfoById(id).get()!!
    }

    @Test
    fun resumesWithRangeChecksTheFileAndSelectsTheModel() {
        // 1,000 bytes are already on disk, and the server answers 206 with the remaining 3,008
        // bytes.
        part.writeText(body.take(1000))
        server.enqueue(MockResponse().setResponseCode(206).setBody(body.drop(1000)))
        val vm = AppViewModel(app)
        assertEquals(WorkInfo.State.SUCCEEDED, download().state)
        // The resume offset requested equals the length of the partial file.
        assertEquals("bytes=1000-", server.takeRequest().getHeader("Range"))
        assertEquals(body, target.readText())
        assertFalse(part.exists())
        // The view model, created before the download, notices the finished job and writes the
        // model id into settings.
        TestDevice.waitUntil("auto-select") {
            runBlocking { SettingsStore(app).settings.first() }.selectedModelId == "gemma-4-E2B-it"
        }
        assertTrue(vm.state.value.models.any { it.id == "gemma-4-E2B-it" })

        // After a restart the kept job selects nothing over the user's later choice.
        runBlocking { SettingsStore(app).update(SettingsStore(app).settings.first().copy(selectedModelId = "other")) }
        AppViewModel(app)
        // The test relies on waitUntil throwing IllegalStateException when its 1,000 ms run out,
        // so this asserts that the selection stays "other".
        assertThrows(IllegalStateException::class.java) {
            TestDevice.waitUntil("reselect", 1_000) { runBlocking { SettingsStore(app).settings.first() }.selectedModelId != "other" }
        }

        // A collector that stops early ends the download's flow cleanly, on the flow's own dispatcher too.
        server.enqueue(MockResponse().setBody(body))
        // first() stops collecting after the first emission, which cancels the rest of the
        // transfer while the flow runs on the IO dispatcher.
        val first = runBlocking(Dispatchers.IO) { ModelDownloader(OkHttpClient(), null).download(server.url("/model").toString(), File(target.parentFile, "b.litertlm"), 0).first() }
        assertTrue(first is DownloadProgress.Downloading)
    }

    @Test
    fun failsOnABadHeaderAndRetriesOtherErrors() {
        // Same length as the real body, 6 plus 4,002 characters, so only the header differs.
        server.enqueue(MockResponse().setBody("<html>" + "w".repeat(4002)))
        val info = download()
        assertEquals(WorkInfo.State.FAILED, info.state)
        assertTrue(info.outputData.getString(DownloadWorker.KEY_ERROR)!!.contains("not a valid"))
        // A rejected file leaves neither the target nor the partial file behind.
        assertFalse(target.exists() || part.exists())
        // A restarted app doesn't bring back the error of a job that had already ended.
        val restarted = AppViewModel(app)
        assertThrows(IllegalStateException::class.java) { TestDevice.waitUntil("old error", 1_000) { restarted.state.value.downloadError != null } }

        val worker = TestListenableWorkerBuilder<DownloadWorker>(app).build()
        // On its first attempt an HTTP 500 is retried; at run attempt count 5 the same error
        // becomes a failure.
        assertEquals(ListenableWorker.Result.retry(), worker.classifyFailure("HTTP 500", "m"))
        val last = TestListenableWorkerBuilder<DownloadWorker>(app).setRunAttemptCount(5).build()
        assertTrue(last.classifyFailure("HTTP 500", "m") is ListenableWorker.Result.Failure)
    }
}
