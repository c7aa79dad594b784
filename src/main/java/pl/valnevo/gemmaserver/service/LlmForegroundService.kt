package pl.valnevo.gemmaserver.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import pl.valnevo.gemmaserver.MainApplication
import pl.valnevo.gemmaserver.R
import pl.valnevo.gemmaserver.billing.Entitlements
import pl.valnevo.gemmaserver.camera.CameraCapture
import pl.valnevo.gemmaserver.engine.Backend
import pl.valnevo.gemmaserver.engine.EngineState
import pl.valnevo.gemmaserver.engine.LiteRtLmEngine
import pl.valnevo.gemmaserver.engine.ModelInfo
import pl.valnevo.gemmaserver.health.DeviceHealth
import pl.valnevo.gemmaserver.health.HealthSnapshot
import pl.valnevo.gemmaserver.logs.LogBus
import pl.valnevo.gemmaserver.logs.LogCategory
import pl.valnevo.gemmaserver.logs.LogEntry
import pl.valnevo.gemmaserver.metrics.Metrics
import pl.valnevo.gemmaserver.metrics.MetricsSnapshot
import pl.valnevo.gemmaserver.model.ModelRepository
import pl.valnevo.gemmaserver.mqtt.HaDiscovery
import pl.valnevo.gemmaserver.mqtt.MqttBridge
import pl.valnevo.gemmaserver.safety.DeviceGuard
import pl.valnevo.gemmaserver.safety.GuardDecision
import pl.valnevo.gemmaserver.server.HttpServerHost
import pl.valnevo.gemmaserver.server.InferenceQueue
import pl.valnevo.gemmaserver.server.ServerDeps
import pl.valnevo.gemmaserver.settings.AppSettings
import pl.valnevo.gemmaserver.settings.SettingsStore

/**
 * Foreground service that loads the model, serves the HTTP API, publishes metrics, health and
 * logs, guards the device, applies settings live and bridges to Home Assistant over MQTT.
 * Started with the extras model_path, model_id, backend, port, api_key and camera_api.
 */
class LlmForegroundService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val store by lazy { SettingsStore(this) }
    private val repo by lazy { ModelRepository(File(getExternalFilesDir(null), "models")) }
    private val engine by lazy { LiteRtLmEngine(cacheDir) }
    private val metrics = Metrics()
    private val logs = LogBus()
    private var host: HttpServerHost? = null
    private var bridge: MqttBridge? = null
    private var backend = Backend.GPU
    private var started = false
    private val settingsLock = Mutex()

    internal var currentSettings = AppSettings()
    internal var isPro = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val path = intent?.getStringExtra("model_path")
        val id = intent?.getStringExtra("model_id") ?: path?.let { File(it).nameWithoutExtension }
        val notif = buildNotification(getString(R.string.notif_loading_model, id.orEmpty()))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIF_ID, notif)
        }
        if (path == null || id == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        backend = intent.getStringExtra("backend")?.let { runCatching { Backend.valueOf(it) }.getOrNull() } ?: backend
        // The first start sets everything up; a later one only loads the model it names.
        val starting = !started
        started = true
        stopReason.value = null
        scope.launch {
            if (starting) {
                currentSettings = store.settings.first().let {
                    it.copy(
                        port = intent.getIntExtra("port", it.port),
                        apiKey = intent.getStringExtra("api_key") ?: it.apiKey,
                        cameraApiEnabled = intent.getBooleanExtra("camera_api", it.cameraApiEnabled),
                    )
                }
                isPro = computeEffectivePro()
                launch { BootStateCollection(engine, this@LlmForegroundService)(this) }
            }
            load(ModelInfo(id, path, File(path).length()))
            if (starting) {
                startServer()
                connectMqtt()
                launch { store.settings.collect(ObserveSettingsCollector(this@LlmForegroundService)) }
                launch { monitor() }
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        bridge?.let { runBlocking { OnDestroyDisconnect(it)(this) } }
        bridge = null
        host?.stop()
        host = null
        runBlocking { engine.unload() }
        engineState.value = EngineState.Unloaded
        scope.cancel()
        super.onDestroy()
    }

    /** The stored settings clamped to what the current Pro state allows. */
    internal fun effective(): AppSettings = Entitlements.clamp(currentSettings, isPro)

    internal suspend fun computeEffectivePro(): Boolean = (application as MainApplication).billing.evaluate().pro

    /** Port: restart the server; MQTT fields or Pro: reconnect the bridge. The rest is read live. */
    internal suspend fun applyDiff(prev: AppSettings, cur: AppSettings) {
        if (prev.port != cur.port && host != null) {
            logs.log(LogCategory.SERVER, "port ${prev.port} -> ${cur.port}: restarting server", System.currentTimeMillis())
            host?.stop()
            host = null
            startServer()
        }
        if (mqttFields(prev) != mqttFields(cur) || (bridge != null) != mqttAllowed(cur)) {
            bridge?.let { OnDestroyDisconnect(it)(scope) }
            bridge = null
            connectMqtt()
        }
    }

    internal fun notifText(state: EngineState): String = when (state) {
        EngineState.Unloaded -> getString(R.string.notif_stopped)
        EngineState.Loading -> getString(R.string.notif_loading_model, "")
        is EngineState.Loaded -> getString(R.string.notif_server_running, state.model.id, effective().port)
        is EngineState.Error -> getString(R.string.notif_error, state.message)
    }

    internal fun updateNotification(text: String) {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIF_ID, buildNotification(text))
    }

    /** `start`, `stop` or `restart` the HTTP server; it runs after the request that asked. */
    internal fun handleServerAction(action: String) {
        require(action in setOf("start", "stop", "restart")) { "unknown action: $action" }
        scope.launch {
            delay(ACTION_DELAY_MS)
            if (action != "start") host?.stop().also { host = null }
            if (action != "stop") startServer()
            logs.log(LogCategory.SERVER, "server action: $action", System.currentTimeMillis())
            publishState()
        }
    }

    /** Loads a local model by id and selects it; non-free models need Pro. */
    internal suspend fun handleSetModel(id: String) {
        val model = repo.localModels().firstOrNull { it.id == id } ?: throw IllegalArgumentException("unknown model: $id")
        require(Entitlements.canUseModel(id, isPro)) { "$id needs Pro" }
        saveSettings { it.copy(selectedModelId = id) }
        load(model)
        publishState()
    }

    /** A Home Assistant command: a switch (ON/OFF), the model select or the restart button. */
    internal suspend fun handleMqttCommand(topic: String, payload: String) {
        val on = payload.trim().equals("ON", ignoreCase = true)
        when (topic) {
            "server" -> handleServerAction(if (on) "start" else "stop")
            "camera" -> saveSettings { it.copy(cameraApiEnabled = on) }
            "openai" -> saveSettings { it.copy(openAiEnabled = on) }
            "ollama" -> saveSettings { it.copy(ollamaEnabled = on) }
            "model" -> runCatching { handleSetModel(payload.trim()) }
                .onFailure { logs.log(LogCategory.ERROR, "mqtt model: ${it.message}", System.currentTimeMillis()) }
            "restart" -> if (payload.trim() == "PRESS") handleServerAction("restart")
        }
        logs.log(LogCategory.SERVER, "mqtt $topic: $payload", System.currentTimeMillis())
    }

    /** Commands arrive concurrently: each change applies to the latest stored settings, one at a time. */
    private suspend fun saveSettings(transform: (AppSettings) -> AppSettings) =
        settingsLock.withLock { store.update(transform(store.settings.first())) }

    private suspend fun load(model: ModelInfo) {
        logs.log(LogCategory.MODEL, "loading ${model.id} on $backend", System.currentTimeMillis())
        runCatching { engine.load(model, backend, effective().profile.toEngineOptions()) }
            .onFailure { logs.log(LogCategory.ERROR, "load failed: ${it.message}", System.currentTimeMillis()) }
    }

    private fun startServer() {
        val deps = ServerDeps(
            queue = InferenceQueue(engine),
            engineState = engine.state,
            availableModels = { repo.localModels() },
            settings = { effective() },
            metrics = metrics,
            logs = logs,
            captureImage = { lens -> CameraCapture.capture(this, lens) },
            applySettings = { s -> store.update(s) },
            serverAction = { action -> BuildDepsServerAction(this, action)(scope) },
            setModel = { id -> BuildDepsSetModel(this, id)(scope) },
        )
        // A port already in use is logged, and the service stays up with no server.
        runCatching { HttpServerHost(deps).also { it.start() } }
            .onSuccess {
                host = it
                metrics.markStarted(System.currentTimeMillis())
                logs.log(LogCategory.SERVER, "listening on port ${effective().port}", System.currentTimeMillis())
            }
            .onFailure { logs.log(LogCategory.ERROR, "server on port ${effective().port}: ${it.message}", System.currentTimeMillis()) }
    }

    private fun mqttFields(s: AppSettings) = listOf(s.mqttEnabled, s.mqttHost, s.mqttPort, s.mqttUser, s.mqttPass, s.mqttBaseTopic)

    private fun mqttAllowed(s: AppSettings) = s.mqttEnabled && isPro && s.mqttHost.isNotBlank()

    private suspend fun connectMqtt() {
        val s = effective()
        if (!mqttAllowed(s)) return
        val deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)?.takeIf { it.isNotBlank() } ?: "device"
        val b = MqttBridge(s.mqttHost, s.mqttPort, s.mqttUser, s.mqttPass, s.mqttBaseTopic, deviceId) { key, payload ->
            scope.launch { ApplyMqttBridgeCommand(this@LlmForegroundService, key, payload)(this) }
        }
        runCatching { b.connectAndAnnounce(repo.localModels().map { it.id }) }
            .onSuccess { bridge = b; publishState() }
            .onFailure { logs.log(LogCategory.ERROR, "mqtt: ${it.message}", System.currentTimeMillis()) }
    }

    private suspend fun publishState() {
        val b = bridge ?: return
        val s = effective()
        val m = metrics.snapshot()
        val h = activeHealth.value
        val loaded = engine.state.value as? EngineState.Loaded
        b.publishState(
            HaDiscovery.statePayload(
                model = loaded?.model?.id.orEmpty(),
                status = if (host == null) "stopped" else engine.state.value::class.simpleName.orEmpty().lowercase(),
                tokensPerSecond = m.lastTokensPerSecond,
                requests = m.totalRequests,
                ramUsedMb = h?.ramUsedMb ?: 0,
                batteryPct = h?.batteryPct ?: -1,
                batteryTempC = h?.batteryTempC ?: 0.0,
                serverOn = host != null,
                cameraOn = s.cameraApiEnabled,
                openAiOn = s.openAiEnabled,
                ollamaOn = s.ollamaEnabled,
            ),
        )
    }

    /** Every [MONITOR_MS]: health, metrics and logs out, the device guard, the MQTT state. */
    private suspend fun monitor() {
        while (scope.isActive) {
            val m = metrics.snapshot()
            val h = DeviceHealth.snapshot(this, m.lastTokensPerSecond)
            activeMetrics.value = m
            activeHealth.value = h
            activeLogs.value = logs.snapshot(LogCategory.ALL)
            val s = effective()
            val decision = DeviceGuard(s.thermalCutoffC, s.batteryCutoffPct).evaluate(h.batteryTempC, h.batteryPct, h.charging)
            if (decision != GuardDecision.OK) {
                logs.log(LogCategory.SERVER, "guard stop: $decision (${h.batteryTempC}°C, ${h.batteryPct}%)", System.currentTimeMillis())
                activeLogs.value = logs.snapshot(LogCategory.ALL)
                stopReason.value = decision.name
                stopSelf()
                return
            }
            publishState()
            delay(MONITOR_MS)
        }
    }

    private fun buildNotification(text: String): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "GemServ server", NotificationManager.IMPORTANCE_LOW))
        }
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_server)
            .setOngoing(true)
            .build()
    }

    companion object {
        val engineState = MutableStateFlow<EngineState>(EngineState.Unloaded)
        val activeMetrics = MutableStateFlow<MetricsSnapshot?>(null)
        val activeHealth = MutableStateFlow<HealthSnapshot?>(null)
        val activeLogs = MutableStateFlow<List<LogEntry>>(emptyList())
        /** The GuardDecision name of the last guard stop, null after a normal start. */
        val stopReason = MutableStateFlow<String?>(null)

        private const val CHANNEL_ID = "gemserv_server"
        private const val NOTIF_ID = 1
        private const val MONITOR_MS = 2_000L
        private const val ACTION_DELAY_MS = 200L
    }
}
