/*
 * Launches MainActivity with ActivityScenario and drives its Compose UI, finding nodes mostly by
 * the app's string resources. setUp clears settings and service state, sets the battery, resets
 * the view-model factory singleton and installs a synchronous test WorkManager. The tests cover
 * onboarding and a download that is enqueued and then cancelled, and starting the server from the
 * dashboard with its QR dialog. They also cover the API tab against a running service, log
 * filtering and export, and saving settings and opening the paywall after an expired trial.
 */
package pl.valnevo.gemmaserver.ui

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import pl.valnevo.gemmaserver.MainApplication
import pl.valnevo.gemmaserver.R
import pl.valnevo.gemmaserver.TestDevice
import pl.valnevo.gemmaserver.billing.TrialRecord
import pl.valnevo.gemmaserver.billing.TrialStore
import pl.valnevo.gemmaserver.engine.EngineState
import pl.valnevo.gemmaserver.logs.LogCategory
import pl.valnevo.gemmaserver.logs.LogEntry
import pl.valnevo.gemmaserver.service.LlmForegroundService
import pl.valnevo.gemmaserver.settings.SettingsStore

/** The UI from MainActivity, as the app joins it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The empty rule starts no activity itself; launch() provides one for it to find.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app = RuntimeEnvironment.getApplication() as MainApplication
    private val store = SettingsStore(app)
    private var service: ServiceController<LlmForegroundService>? = null

    /**
     * Formats a string resource with arguments, the same way the UI renders it.
     */
    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    @Before
    fun setUp() {
        TestDevice.clearSettings(app)
        TestDevice.battery(app)
        // Lifecycle's AndroidViewModelFactory keeps the first Application it was given; each test
        // has a new one, whose AppViewModel must see this test's billing and files.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        TestDevice.clearServiceState()
    }

    @After
    fun tearDown() {
        service?.destroy()
    }

    /**
     * Waits for the UI to settle so the first screen is composed before any node is looked up.
     */
    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { compose.waitForIdle() }

    private fun tab(id: Int) = compose.onNodeWithText(text(id)).performClick()

    @Test
    fun onboardingThenModelTabDownloadsAndCancels() {
        launch()
        // Onboarding shows on cleared settings; its button may be off screen, so the test scrolls
        // to it first.
        compose.onNodeWithText(text(R.string.onboarding_get_started)).performScrollTo().performClick()
        compose.onNodeWithText(text(R.string.model_available_models)).assertExists()
        // The first Download button enqueues the unique job "dl-gemma-4-E4B-it".
        compose.onAllNodesWithText(text(R.string.model_download))[0].performClick()
        compose.onNodeWithText(text(R.string.download_choice_any_network)).performClick()
        val wm = WorkManager.getInstance(app)
        val job = wm.getWorkInfosForUniqueWork("dl-gemma-4-E4B-it").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, job.state)
        compose.onNodeWithText(text(R.string.download_cancel)).performScrollTo().performClick()
        // Cancelling from the UI takes the unique work to CANCELLED.
        TestDevice.waitUntil("cancel") { wm.getWorkInfoById(job.id).get()!!.state == WorkInfo.State.CANCELLED }
    }

    @Test
    fun dashboardStartsTheServerShowsQrAndStopReason() {
        TestDevice.installModel(app)
        TestDevice.network(app)
        // A stop reason set before launch is shown as the battery message.
        LlmForegroundService.stopReason.value = "STOP_BATTERY"
        launch()
        compose.onNodeWithText(text(R.string.stop_reason_battery)).assertExists()
        // With settings cleared, the dashboard shows this address with port 11434.
        compose.onNodeWithText("http://0.0.0.0:11434").assertExists()
        compose.onNodeWithText(text(R.string.dashboard_start_server)).performClick()
        // The intent is read straight after the click, so it is the one this button started.
        val started = shadowOf(app).nextStartedService
        compose.onNodeWithText("Show QR").performScrollTo().performClick()
        compose.onNodeWithText(text(R.string.dashboard_qr_dialog_title)).assertExists()
        compose.onNodeWithText(text(R.string.dashboard_qr_dialog_close)).performClick()
        compose.onNodeWithText(text(R.string.dashboard_qr_dialog_title)).assertDoesNotExist()
        assertEquals(LlmForegroundService::class.java.name, started.component!!.className)
        // The start intent carries the installed model's id.
        assertEquals("gemma-4-E2B-it", started.getStringExtra("model_id"))
    }

    @Test
    fun apiTabSendsTheTestPromptToTheRunningServerAndTogglesOpenAi() {
        val model = TestDevice.installModel(app)
        TestDevice.network(app)
        val port = TestDevice.freePort()
        // The key requirement checks that the API tab's requests to the running server carry the
        // stored key.
        runBlocking { store.update(store.settings.first().copy(port = port, requireToken = true, apiKey = "k")) }
        TestDevice.waitUntil("trial") { app.billing.trialState.value.active }
        val intent = Intent(app, LlmForegroundService::class.java).putExtra("model_path", model.path).putExtra("model_id", "gemma-4-E2B-it")
        service = Robolectric.buildService(LlmForegroundService::class.java, intent).create().startCommand(0, 1)
        // The service is started directly, and the UI launches only after the engine is loaded and
        // /health answers.
        TestDevice.waitUntil("server") { LlmForegroundService.engineState.value is EngineState.Loaded && TestDevice.get(port, "/health") != null }
        launch()
        tab(R.string.tab_api)
        compose.onAllNodesWithText("/api/chat")[0].performClick()
        // Clicking an endpoint copies its full URL, with the configured port, to the clipboard.
        assertEquals("http://0.0.0.0:$port/api/chat", app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        compose.onNodeWithText(text(R.string.api_test_send)).performScrollTo().performClick()
        compose.waitUntil(10_000) {
            // More than one matching node means the prompt text is there and the answer, which
            // repeats it, has come back.
            compose.onAllNodesWithText("Write one sentence about local AI.", substring = true).fetchSemanticsNodes().size > 1
        }
        // With Pro the Ollama switch sits in the same card; the OpenAI one comes first.
        compose.onAllNodes(isToggleable() and hasAnySibling(hasText(text(R.string.api_openai_compat))))[0].performScrollTo().performClick()
        TestDevice.waitUntil("openai off") { !runBlocking { store.settings.first() }.openAiEnabled }
    }

    @Test
    fun logsTabFiltersAndExports() {
        TestDevice.installModel(app)
        // Log entries are put straight into the service's flow, which the logs tab reads.
        LlmForegroundService.activeLogs.value = listOf(LogEntry(1, LogCategory.SERVER, "server up"), LogEntry(2, LogCategory.ERROR, "load failed"))
        launch()
        tab(R.string.tab_logs)
        compose.onNodeWithText("server up").assertExists()
        // The first "ERROR" node acts as a filter, and clicking it hides the SERVER entry.
        compose.onAllNodesWithText("ERROR")[0].performClick()
        compose.onNodeWithText("server up").assertDoesNotExist()
        compose.onNodeWithText("load failed").assertExists()
        compose.onNodeWithText(text(R.string.logs_export)).performClick()
        // Export starts a chooser activity.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    }

    @Test
    fun settingsSaveAndProLockOpensThePaywallAfterTheTrial() {
        TestDevice.installModel(app)
        val longAgo = System.currentTimeMillis() - 8 * 86_400_000L
        TestDevice.waitUntil("trial") { app.billing.trialState.value.started }
        // The record is replaced only after the first-run trial has started; refreshTrial then
        // makes the manager read the eight-day-old record.
        TrialStore(app).write(TrialRecord(longAgo, longAgo, consumed = true))
        app.billing.refreshTrial()
        TestDevice.waitUntil("trial over") { app.billing.trialState.value.expired }
        launch()
        tab(R.string.tab_settings)
        // The switch is found through its sibling label; clicking it turns dark theme off in the
        // stored settings.
        compose.onNode(isToggleable() and hasAnySibling(hasText(text(R.string.settings_dark_theme)))).performScrollTo().performClick()
        TestDevice.waitUntil("dark theme off") { !runBlocking { store.settings.first() }.darkTheme }
        // With the trial over, the first PRO marker opens the paywall, which shows the trial-ended
        // text and a buy button.
        compose.onAllNodesWithText("PRO")[0].performScrollTo().performClick()
        compose.onNodeWithText(text(R.string.paywall_title)).assertExists()
        compose.onNodeWithText(text(R.string.trial_ended)).performScrollTo().assertExists()
        compose.onNodeWithText(text(R.string.paywall_buy)).assertExists()
        compose.onNodeWithContentDescription(text(R.string.paywall_close)).performClick()
        // Closing the paywall leaves the settings screen showing again.
        compose.onNodeWithText(text(R.string.settings_dark_theme)).assertExists()
    }
}
