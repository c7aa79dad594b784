/*
 * Runs the whole app under Robolectric as a long-lived local server, asserting nothing beyond the
 * server coming up. It fakes battery, network and cameras, installs the model, stores the chosen
 * port, starts MainActivity and saves a screenshot of its first screen. It then starts
 * LlmForegroundService with an explicit intent, waits for /health to answer, and keeps draining
 * the main looper until the time is up.
 */
package pl.valnevo.gemmaserver

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pl.valnevo.gemmaserver.service.LlmForegroundService
import pl.valnevo.gemmaserver.settings.SettingsStore
import pl.valnevo.gemmaserver.standin.StandInCameraDevice
import pl.valnevo.gemmaserver.standin.StandInCaptureSession
import pl.valnevo.gemmaserver.standin.StandInImageReader
import pl.valnevo.gemmaserver.ui.MainActivity

/**
 * The app's start under Robolectric, its host here; not a unit test (the default run leaves it
 * out). Run: mvn -B -q test -Dtest=AppStart -Dstart.port=11434 -Dstart.seconds=300
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(
    qualifiers = "w360dp-h740dp-xhdpi",
    shadows = [StandInCameraDevice::class, StandInCaptureSession::class, StandInImageReader::class],
)
class AppStart {
    @Test
    fun start() {
        // Both properties fall back to defaults. A non-numeric value makes toInt or toLong throw
        // before anything starts.
        val port = System.getProperty("start.port", "11434").toInt()
        val seconds = System.getProperty("start.seconds", "300").toLong()
        val app = RuntimeEnvironment.getApplication() as MainApplication

        // The host's part: device state, the stand-in camera, WorkManager, the model file, the port setting.
        TestDevice.battery(app)
        TestDevice.network(app)
        TestDevice.cameras(app)
        WorkManager.initialize(app, Configuration.Builder().build())
        val model = TestDevice.installModel(app)
        val store = SettingsStore(app)
        runBlocking { store.update(store.settings.first().copy(port = port)) }

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Drains queued main-thread work so the first layout has run. The decor view needs a
        // non-zero size here, because createBitmap rejects a zero width or height.
        shadowOf(Looper.getMainLooper()).idle()
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val png = File("target/start-screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${png.absolutePath}")

        val intent = Intent(app, LlmForegroundService::class.java)
            .putExtra("model_path", model.path).putExtra("model_id", model.nameWithoutExtension)
            .putExtra("backend", "CPU").putExtra("port", port)
        // The service gets the same port as the stored settings, passed as an intent extra
        // alongside the model path, the model id and the CPU backend.
        val service = Robolectric.buildService(LlmForegroundService::class.java, intent).create().startCommand(0, 1)
        TestDevice.waitUntil("server on port $port", 30_000) { TestDevice.get(port, "/health") != null }
        println("serving on port $port for $seconds s")
        val end = System.currentTimeMillis() + seconds * 1000
        // Sleeping alone would run no posted work. Idling the main looper every 100 ms lets the
        // service's main-thread callbacks keep running for the whole period.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        service.destroy()
    }
}
