package pl.valnevo.gemmaserver.server

import kotlinx.coroutines.flow.StateFlow
import pl.valnevo.gemmaserver.camera.CameraLens
import pl.valnevo.gemmaserver.engine.EngineState
import pl.valnevo.gemmaserver.engine.ModelInfo
import pl.valnevo.gemmaserver.logs.LogBus
import pl.valnevo.gemmaserver.metrics.Metrics
import pl.valnevo.gemmaserver.settings.AppSettings

/**
 * Everything the server needs from the rest of the app.
 *
 * @param queue the inference queue requests go through.
 * @param engineState the observed engine state.
 * @param availableModels the models currently offered.
 * @param settings evaluated lazily to read the current [AppSettings].
 * @param captureImage grabs one still image from the given lens; null when not supplied.
 * @param applySettings persists the given [AppSettings]; null when not supplied.
 * @param serverAction runs the named server action; null when not supplied.
 * @param setModel loads the named model as the active one; null when not supplied.
 */
data class ServerDeps(
    val queue: InferenceQueue,
    val engineState: StateFlow<EngineState>,
    val availableModels: () -> List<ModelInfo>,
    val settings: () -> AppSettings,
    val metrics: Metrics = Metrics(),
    val logs: LogBus = LogBus(),
    val captureImage: (suspend (CameraLens) -> ByteArray?)? = null,
    val applySettings: (suspend (AppSettings) -> Unit)? = null,
    val serverAction: (suspend (String) -> Unit)? = null,
    val setModel: (suspend (String) -> Unit)? = null,
)
