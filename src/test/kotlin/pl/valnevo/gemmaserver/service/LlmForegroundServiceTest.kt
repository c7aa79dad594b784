package pl.valnevo.gemmaserver.service

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import java.util.Base64
import java.util.Collections
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import pl.valnevo.gemmaserver.MainApplication
import pl.valnevo.gemmaserver.TestDevice
import pl.valnevo.gemmaserver.engine.EngineState
import pl.valnevo.gemmaserver.settings.SettingsStore
import pl.valnevo.gemmaserver.standin.StandInCameraDevice
import pl.valnevo.gemmaserver.standin.StandInCaptureSession
import pl.valnevo.gemmaserver.standin.StandInImageReader

@RunWith(RobolectricTestRunner::class)
class LlmForegroundServiceTest {
    private val app = RuntimeEnvironment.getApplication() as MainApplication
    private val store = SettingsStore(app)
    private val port = TestDevice.freePort()
    private var controller: ServiceController<LlmForegroundService>? = null

    @Before
    fun setUp() {
        TestDevice.clearSettings(app)
        TestDevice.battery(app)
        TestDevice.clearServiceState()
        // Pro, here, is the trial that starts on the first run.
        TestDevice.waitUntil("trial") { app.billing.trialState.value.active }
    }

    @After
    fun tearDown() {
        controller?.destroy()
    }

    /** Starts the service as the app does: the stored settings and the extras agree. */
    private fun start(): LlmForegroundService {
        // The stored port is made to match the intent extra, so settings watching does not move
        // the server.
        runBlocking { store.update(store.settings.first().copy(port = port)) }
        val model = TestDevice.installModel(app)
        val intent = Intent(app, LlmForegroundService::class.java)
            .putExtra("model_path", model.path).putExtra("model_id", "gemma-4-E2B-it")
            .putExtra("backend", "CPU").putExtra("port", port).putExtra("api_key", "").putExtra("camera_api", false)
        // Calls create, then onStartCommand with flags 0 and start id 1, as a real start would.
        controller = Robolectric.buildService(LlmForegroundService::class.java, intent).create().startCommand(0, 1)
        // The server is ready once /health names the loaded model.
        TestDevice.waitUntil("server") { TestDevice.get(port, "/health")?.contains("gemma-4-E2B-it") == true }
        return controller!!.get()
    }

    @Test
    fun loadsTheModelServesHttpAndStopsOnDestroy() {
        start()
        assertTrue(LlmForegroundService.engineState.value is EngineState.Loaded)
        val nm = app.getSystemService(NotificationManager::class.java)
        TestDevice.waitUntil("notification") {
            // The notification text names both the model and the port.
            shadowOf(nm).allNotifications.any { it.extras.getString(Notification.EXTRA_TEXT) == "Serving gemma-4-E2B-it on port $port" }
        }
        TestDevice.waitUntil("metrics and health") {
            // The health and metrics flows fill in; the metrics include the /health polls made
            // above.
            LlmForegroundService.activeHealth.value?.batteryPct == 80 &&
                LlmForegroundService.activeMetrics.value?.recent?.any { it.endpoint == "GET /health" } == true
        }
        assertTrue(LlmForegroundService.activeLogs.value.any { it.message.startsWith("listening on port $port") })
        controller!!.destroy()
        controller = null
        assertEquals(EngineState.Unloaded, LlmForegroundService.engineState.value)
        // After destroy the engine is unloaded and the port no longer answers.
        assertNull(TestDevice.get(port, "/health"))
    }

    @Test
    fun guardStopsTheServiceWithItsReason() {
        val service = start()
        assertNull(LlmForegroundService.stopReason.value)
        // 500 tenths of a degree is 50.0 °C. The guard stops the service itself and records
        // STOP_THERMAL as the reason.
        TestDevice.battery(app, pct = 80, tenthsC = 500)
        TestDevice.waitUntil("guard stop") { shadowOf(service).isStoppedBySelf }
        assertEquals("STOP_THERMAL", LlmForegroundService.stopReason.value)
    }

    @Test
    fun settingsChangesApplyLive() {
        start()
        val other = TestDevice.freePort()
        // Changing the stored port moves the running server, and turning OpenAI off makes its
        // endpoints say they are disabled.
        runBlocking { store.update(store.settings.first().copy(port = other, openAiEnabled = false)) }
        TestDevice.waitUntil("new port") { TestDevice.get(other, "/health") != null }
        assertNull(TestDevice.get(port, "/health"))
        assertTrue(TestDevice.get(other, "/v1/models")!!.contains("this API is disabled"))
    }

    @Test
    @Config(shadows = [StandInCameraDevice::class, StandInCaptureSession::class, StandInImageReader::class])
    fun cameraCaptureAnswersWithTheStandInCamerasJpeg() {
        // Sets up cameras for the shadowed camera classes, which produce the JPEG checked below.
        TestDevice.cameras(app)
        start()
        TestDevice.post(port, "/admin/settings", """{"cameraApiEnabled":true}""")
        val body = TestDevice.post(port, "/v1/camera/capture", """{"prompt":"What is there?","camera":"back","return_image":true}""")
        assertTrue(body, body.contains("[image: "))
        val jpeg = Base64.getDecoder().decode(Regex("\"image_base64\":\"([^\"]+)\"").find(body)!!.groupValues[1])
        // A JPEG file begins with the bytes FF D8.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), jpeg.take(2))
    }

    @Test
    fun homeAssistantOverMqtt() {
        // A random topic prefix keeps this run's messages apart from others on the same broker.
        val prefix = "ha-" + UUID.randomUUID().toString().take(8)
        runBlocking {
            store.update(store.settings.first().copy(mqttEnabled = true, mqttHost = "127.0.0.1", mqttPort = 1883, mqttBaseTopic = prefix))
        }
        // MQTT callbacks arrive on the client's thread, so the map is synchronized; it keeps the
        // last payload for each topic.
        val seen = Collections.synchronizedMap(LinkedHashMap<String, String>())
        val ha = MqttClient("tcp://127.0.0.1:1883", "test-$prefix", MemoryPersistence())
        ha.connect()
        for (filter in listOf("$prefix/#", "gemserv/#")) ha.subscribe(filter) { topic, msg -> seen[topic] = String(msg.payload) }
        try {
            start()
            TestDevice.waitUntil("discovery, availability and state") {
                // Ready means 13 discovery config topics under the prefix, availability online,
                // and a state message with the server ON.
                seen.keys.count { it.startsWith("$prefix/") && it.endsWith("/config") } == 13 &&
                    seen.entries.any { it.key.endsWith("/availability") && it.value == "online" } &&
                    seen.entries.any { it.key.endsWith("/state") && it.value.contains("\"server\":\"ON\"") }
            }
            // The device's base topic comes from its availability topic, and commands go to
            // base/cmd/<key>.
            val base = seen.keys.first { it.endsWith("/availability") }.removeSuffix("/availability")
            fun command(key: String, payload: String) = ha.publish("$base/cmd/$key", MqttMessage(payload.toByteArray()))

            command("openai", "OFF")
            command("camera", "ON")
            TestDevice.waitUntil("switches") { runBlocking { store.settings.first() }.let { !it.openAiEnabled && it.cameraApiEnabled } }
            command("ollama", "OFF")
            TestDevice.waitUntil("ollama off") { !runBlocking { store.settings.first() }.ollamaEnabled }
            command("model", "gemma-4-E2B-it")
            TestDevice.waitUntil("model select") { runBlocking { store.settings.first() }.selectedModelId == "gemma-4-E2B-it" }
            command("server", "OFF")
            // Turning the server OFF closes the HTTP port and turning it ON opens it again, while
            // the service keeps running.
            TestDevice.waitUntil("server off") { TestDevice.get(port, "/health") == null }
            command("server", "ON")
            TestDevice.waitUntil("server on") { TestDevice.get(port, "/health") != null }
            command("restart", "PRESS")
            TestDevice.waitUntil("restart") { LlmForegroundService.activeLogs.value.any { it.message == "server action: restart" } }
            controller!!.destroy()
            controller = null
            // Destroying the service publishes offline on the availability topic.
            TestDevice.waitUntil("offline") { seen["$base/availability"] == "offline" }
        } finally {
            // The client is disconnected and closed even when a wait fails.
            ha.disconnect()
            ha.close()
        }
    }
}
