package pl.valnevo.gemmaserver.ui

import android.app.Application
import android.content.Intent
import android.content.pm.ApplicationInfo
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.WorkInfo
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectIndexed
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import pl.valnevo.gemmaserver.MainApplication
import pl.valnevo.gemmaserver.billing.Entitlements
import pl.valnevo.gemmaserver.download.DownloadWorker
import pl.valnevo.gemmaserver.download.ModelDownloadManager
import pl.valnevo.gemmaserver.engine.Backend
import pl.valnevo.gemmaserver.engine.ModelInfo
import pl.valnevo.gemmaserver.health.DeviceHealth
import pl.valnevo.gemmaserver.model.DownloadableModel
import pl.valnevo.gemmaserver.model.ModelRepository
import pl.valnevo.gemmaserver.net.NetworkInfo
import pl.valnevo.gemmaserver.service.LlmForegroundService
import pl.valnevo.gemmaserver.settings.AppSettings
import pl.valnevo.gemmaserver.settings.SettingsStore

/**
 * App-wide UI state model. Combines settings, engine, download and billing state
 * into one observable UI state.
 */
class AppViewModel(app: Application) : AndroidViewModel(app) {

    private val modelsDir = File(app.getExternalFilesDir(null), "models")
    private val repo = ModelRepository(modelsDir)
    private val store = SettingsStore(app)
    private val downloadManager = ModelDownloadManager(app)
    /**
     * Requires the application to be MainApplication; the cast throws otherwise.
     */
    private val billing = (app as MainApplication).billing

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state
    /** True on debuggable builds. */
    val isDebugBuild: Boolean = app.applicationInfo.flags and
        ApplicationInfo.FLAG_DEBUGGABLE != 0

    fun restorePurchase() = billing.restore()
    fun refreshTrial() = billing.refreshTrial()
    // Simulate or clear Pro for testing.
    fun setDevPro(enable: Boolean) = billing.setDevPro(enable)

    // Download terminal states we've already handled — WorkInfo re-emits, so
    // finished items must be acted on exactly once (success → auto-select).
    private val handledWork = mutableSetOf<UUID>()

    init {
        refresh()
        sampleIdleHealth()
        viewModelScope.launch {
            store.settings.collect { s -> _state.update { it.copy(settings = s) } }
        }
        viewModelScope.launch {
            LlmForegroundService.engineState.collect { es -> _state.update { it.copy(engineState = es) } }
        }
        viewModelScope.launch {
            LlmForegroundService.activeMetrics.collect { m -> _state.update { it.copy(metrics = m) } }
        }
        viewModelScope.launch {
            LlmForegroundService.activeHealth.collect { h -> _state.update { it.copy(health = h) } }
        }
        viewModelScope.launch {
            LlmForegroundService.activeLogs.collect { l -> _state.update { it.copy(logs = l) } }
        }
        viewModelScope.launch {
            LlmForegroundService.stopReason.collect { r -> _state.update { it.copy(stopReason = r) } }
        }
        // Surface WorkManager download state here. Jobs that had already ended when this view
        // model started are not acted on again: WorkManager keeps them across app restarts.
        viewModelScope.launch {
            downloadManager.statuses().collectIndexed { i, infos ->
                if (i == 0) handledWork += infos.filter { it.state.isFinished }.map { it.id }
                onDownloadInfos(infos)
            }
        }
        viewModelScope.launch {
            billing.isPro.collect { p -> _state.update { it.copy(isPro = p) } }
        }
        viewModelScope.launch {
            billing.proPrice.collect { p -> _state.update { it.copy(proPrice = p) } }
        }
        viewModelScope.launch {
            billing.trialState.collect { t -> _state.update { it.copy(trial = t) } }
        }
    }

    fun refresh() {
        val ip = NetworkInfo.wifiIpv4(getApplication())
        _state.update { it.copy(models = repo.localModels(), ipv4 = ip) }
    }

    /**
     * App-process health sample so the UI has RAM/battery/thermal readings before
     * the engine service starts. The service's own sample arrives via activeHealth.
     */
    fun sampleIdleHealth() {
        viewModelScope.launch {
            val h = withContext(Dispatchers.Default) {
                // A failing snapshot yields null, leaving the previous idle reading in place.
                runCatching { DeviceHealth.snapshot(getApplication(), 0.0) }.getOrNull()
            }
            if (h != null) _state.update { it.copy(idleHealth = h) }
        }
    }

    fun catalog(): List<DownloadableModel> = repo.catalog()
    fun isDownloaded(m: DownloadableModel): Boolean = repo.isDownloaded(m)
    /**
     * Passes 0 MB when no health sample exists yet.
     */
    fun recommendedModel(): DownloadableModel = repo.recommended(_state.value.displayHealth()?.ramTotalMb ?: 0L)

    /** Dismiss a shown download error. */
    fun clearDownloadError() = _state.update { it.copy(downloadError = null) }

    fun saveSettings(transform: (AppSettings) -> AppSettings) {
        viewModelScope.launch {
            // Applies the transform to the latest stored settings, not to the possibly older copy
            // in UI state.
            val cur = store.settings.first()
            store.update(transform(cur))
        }
    }

    fun selectModel(m: ModelInfo) = saveSettings { it.copy(selectedModelId = m.id) }
    fun setBackend(b: Backend) = saveSettings { it.copy(backend = b) }
    /**
     * Held only in UI state; nothing here writes it to the settings store.
     */
    fun completeOnboarding() = _state.update { it.copy(onboardingDone = true) }

    fun deleteModel(m: ModelInfo) {
        val s = _state.value
        // Stop first if the server is running this model.
        if (s.serverRunning && s.selectedModel()?.id == m.id) stopServer()
        File(m.path).delete()
        // Clearing the selection runs asynchronously through the settings store, so it may land
        // after the refresh below.
        if (s.settings.selectedModelId == m.id) saveSettings { it.copy(selectedModelId = null) }
        refresh()
    }

    /**
     * Delete the downloaded file of a catalog model. If it is the running model,
     * the server is stopped first; a selection of it is cleared, along with any
     * download error.
     */
    fun deleteDownloadedFile(m: DownloadableModel) {
        val s = _state.value
        if (s.serverRunning && s.selectedModel()?.id == m.id) stopServer()
        repo.fileFor(m).delete()
        if (s.settings.selectedModelId == m.id) saveSettings { it.copy(selectedModelId = null) }
        _state.update { it.copy(downloadError = null) }
        refresh()
    }

    /**
     * Download a catalog model through WorkManager. The UI "starting" state is set
     * synchronously; later progress is driven by the [downloadManager] observer in [init].
     */
    fun download(m: DownloadableModel, wifiOnly: Boolean) {
        _state.update { it.copy(downloadingId = m.id, downloadPercent = 0, downloadError = null) }
        downloadManager.enqueue(m, wifiOnly)
    }

    fun cancelDownload(modelId: String) {
        downloadManager.cancel(modelId)
        // The UI is cleared at once; the later CANCELLED emission only triggers a refresh.
        _state.update { it.copy(downloadingId = null, downloadPercent = null) }
    }

    /**
     * Reflect WorkManager download state into UI state. The first active job drives
     * the download line; FAILED surfaces its error; a fresh SUCCESS triggers a
     * refresh + auto-select (the observer re-emits states, so handlers run once per
     * finished job id).
     */
    internal fun onDownloadInfos(infos: List<WorkInfo>) {
        val ids = repo.catalog().map { it.id }.toSet()
        // Keeps a tag only when it equals a catalog model id, so other tags WorkManager attaches
        // to the job are ignored.
        fun String.infoId(): String? = ids.firstOrNull { it == this }

        // With several active jobs, only the first in the list drives the download line.
        val active = infos.firstOrNull {
            it.state == WorkInfo.State.RUNNING ||
                it.state == WorkInfo.State.ENQUEUED ||
                it.state == WorkInfo.State.BLOCKED
        }
        if (active != null) {
            // Progress data is preferred, but it is empty before the worker reports, e.g. while
            // ENQUEUED or BLOCKED, so the catalog-id tag is the fallback.
            val id = active.progress.getString(DownloadWorker.KEY_ID)
                ?: active.tags.firstNotNullOfOrNull { it.infoId() }
            _state.update {
                it.copy(
                    downloadingId = id,
                    downloadPercent = if (active.state == WorkInfo.State.RUNNING)
                        active.progress.getInt(DownloadWorker.KEY_PROGRESS, 0) else 0,
                    downloadError = null,
                )
            }
        } else {
            // Clears only the progress line; a download error stays until dismissed or a new
            // download starts.
            _state.update { it.copy(downloadingId = null, downloadPercent = null) }
        }

        // Finished covers SUCCEEDED, FAILED and CANCELLED. An id is recorded before handling, so a
        // re-emitted list never selects or reports the same job twice.
        for (info in infos.filter { it.state.isFinished && it.id !in handledWork }) {
            handledWork += info.id
            when (info.state) {
                WorkInfo.State.SUCCEEDED -> {
                    refresh()
                    // Auto-selects only if a local model with the worker's output id exists;
                    // otherwise the selection stays unchanged.
                    info.outputData.getString(DownloadWorker.KEY_ID)
                        ?.let { id -> repo.localModels().firstOrNull { it.id == id } }
                        ?.let { selectModel(it) }
                }
                WorkInfo.State.FAILED ->
                    _state.update {
                        it.copy(
                            downloadError =
                                info.outputData.getString(DownloadWorker.KEY_ERROR) ?: "download failed",
                        )
                    }
                WorkInfo.State.CANCELLED -> refresh()
                else -> Unit
            }
        }
    }

    fun startServer() {
        val s = _state.value
        val model = s.selectedModel() ?: return
        // Refuse models the current Pro state doesn't allow.
        if (!Entitlements.canUseModel(model.id, s.isPro)) return
        // Clamp saved settings to what the current Pro state allows.
        val safe = Entitlements.clamp(s.settings, s.isPro)
        val intent = Intent(getApplication(), LlmForegroundService::class.java).apply {
            putExtra("model_path", model.path)
            putExtra("model_id", model.id)
            putExtra("backend", safe.backend.name)
            putExtra("port", safe.port)
            // Pass the API key only when a token is required.
            putExtra("api_key", if (safe.requireToken) safe.apiKey else "")
            putExtra("camera_api", safe.cameraApiEnabled)
        }
        getApplication<Application>().startForegroundService(intent)
    }

    /**
     * Returns whether a running service was actually stopped.
     */
    fun stopServer(): Boolean =
        getApplication<Application>().stopService(Intent(getApplication(), LlmForegroundService::class.java))

    /** Fire one test completion at the local server and show the reply. */
    fun sendTestPrompt(prompt: String) {
        // Without a LAN URL nothing is sent and the previous test response stays.
        val base = _state.value.lanUrl() ?: return
        val settings = _state.value.settings
        viewModelScope.launch {
            val out = runCatching {
                withContext(Dispatchers.IO) {
                    val body = "{\"messages\":[{\"role\":\"user\",\"content\":${okJson(prompt)}}]}"
                    val req = Request.Builder()
                        .url("$base/v1/chat/completions")
                        // The key goes along when the server requires one, as startServer passes it.
                        .apply { if (settings.requireToken) header("Authorization", "Bearer ${settings.apiKey}") }
                        .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
                        .build()
                    OkHttpClient().newCall(req).execute().use { it.body?.string() ?: "" }
                }
            }.getOrElse { "error: ${it.message}" }
            _state.update { it.copy(testReply = out) }
        }
    }

    private fun okJson(s: String): String {
        // Backslashes are escaped first so the backslashes added for quotes and newlines are not
        // doubled, e.g. a"b becomes "a\"b". Other control characters become \u escapes.
        val esc = s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
            .replace(Regex("[\u0000-\u001f]")) { "\\u%04x".format(it.value[0].code) }
        return "\"$esc\""
    }
}
