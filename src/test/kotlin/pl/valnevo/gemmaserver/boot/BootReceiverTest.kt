/*
 * Sends BOOT_COMPLETED to the app and checks which service start it causes, if any. setUp waits
 * for the first-run trial to start, so that a trial record written by a test is not overwritten.
 * It then stores settings with auto-start on, a model id and port 8123. The service starts only
 * when the model file exists and the trial, or a purchase, allows it.
 */
package pl.valnevo.gemmaserver.boot

import android.content.Intent
import android.os.Looper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.valnevo.gemmaserver.MainApplication
import pl.valnevo.gemmaserver.TestDevice
import pl.valnevo.gemmaserver.billing.TrialRecord
import pl.valnevo.gemmaserver.billing.TrialStore
import pl.valnevo.gemmaserver.service.LlmForegroundService
import pl.valnevo.gemmaserver.settings.AppSettings
import pl.valnevo.gemmaserver.settings.SettingsStore

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private val app = RuntimeEnvironment.getApplication() as MainApplication

    @Before
    fun setUp() {
        TestDevice.clearSettings(app)
        // The trial record each test writes must not race the one the app starts on its first run.
        TestDevice.waitUntil("first run") { app.billing.trialState.value.started }
        runBlocking { SettingsStore(app).update(AppSettings(autoStartOnBoot = true, selectedModelId = "gemma-4-E2B-it", port = 8123)) }
    }

    /** Delivers BOOT_COMPLETED through the manifest's receiver; returns the service it started. */
    private fun boot(): Intent? {
        val shadow = shadowOf(app)
        // Empties the queue of services started earlier, so the intent returned below belongs to
        // this broadcast.
        while (shadow.nextStartedService != null) Unit
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        // The receiver runs on the main looper, so the looper is idled before the started service
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        return shadow.nextStartedService
    }

    @Test
    fun startsTheServiceWhenAutoStartIsAllowedAndTheModelExists() {
        val model = TestDevice.installModel(app)
        val started = boot()!!
        assertEquals(LlmForegroundService::class.java.name, started.component!!.className)
        // The extras carry the installed file's absolute path and the port from the stored
        // settings.
        assertEquals(model.absolutePath, started.getStringExtra("model_path"))
        assertEquals(8123, started.getIntExtra("port", 0))
    }

    @Test
    fun staysDownWithoutTheModelFileOrAfterTheTrial() {
        assertNull("no model file", boot())
        TestDevice.installModel(app)
        // A record eight days old puts the trial past its seven days. Because no purchase exists,
        // auto-start stays off even though the model file is now present.
        val longAgo = System.currentTimeMillis() - 8 * 86_400_000L
        TrialStore(app).write(TrialRecord(longAgo, longAgo, consumed = true))
        assertNull("trial over, no purchase: auto-start is clamped off", boot())
    }
}
