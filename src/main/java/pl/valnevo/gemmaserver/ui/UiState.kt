/*
 * Holds one immutable snapshot of what the screen shows: settings, models, download progress,
 * engine state, metrics, health, logs, address, billing and trial. Running state, LAN URL, status
 * label and chosen model are computed from these fields on each call, so any copy with changed
 * fields gives matching derived values.
 */
package pl.valnevo.gemmaserver.ui

import pl.valnevo.gemmaserver.billing.TrialState
import pl.valnevo.gemmaserver.engine.EngineState
import pl.valnevo.gemmaserver.engine.ModelInfo
import pl.valnevo.gemmaserver.health.HealthSnapshot
import pl.valnevo.gemmaserver.logs.LogEntry
import pl.valnevo.gemmaserver.metrics.MetricsSnapshot
import pl.valnevo.gemmaserver.settings.AppSettings

data class UiState(
    val settings: AppSettings = AppSettings(),
    val models: List<ModelInfo> = emptyList(),
    val downloadPercent: Int? = null,
    val downloadingId: String? = null,
    val downloadError: String? = null,
    val engineState: EngineState = EngineState.Unloaded,
    val metrics: MetricsSnapshot? = null,
    val health: HealthSnapshot? = null,
    val idleHealth: HealthSnapshot? = null,
    val logs: List<LogEntry> = emptyList(),
    val ipv4: String? = null,
    val testReply: String = "",
    val onboardingDone: Boolean = false,
    /** Powód ostatniego zatrzymania serwera, null gdy normalnie. */
    val stopReason: String? = null,
    val isPro: Boolean = false,
    val proPrice: String? = null,
    val trial: TrialState = TrialState(),
) {
    /**
     * Only Loaded counts as running; Loading is still false.
     */
    val serverRunning: Boolean get() = engineState is EngineState.Loaded
    fun lanUrl(): String? = ipv4?.let { "http://$it:${settings.port}" }

    /** Status wyświetlany w UI. */
    fun statusLabel(): String =
        when (engineState) {
            is EngineState.Loaded -> "ONLINE"
            is EngineState.Loading -> "LOADING"
            is EngineState.Error -> "ERROR"
            EngineState.Unloaded -> "OFFLINE"
        }

    /** Health do panelu: live, a gdy go brak, idle. */
    fun displayHealth(): HealthSnapshot? = health ?: idleHealth

    /** Wyciąga komunikat błędu silnika, jeśli jest w stanie Error. */
    fun engineErrorMessage(): String? = (engineState as? EngineState.Error)?.message

    /**
     * If no model matches the saved id, the first model is used; null only when the list is empty.
     */
    fun selectedModel(): ModelInfo? =
        models.firstOrNull { it.id == settings.selectedModelId }
            ?: models.firstOrNull()
}
