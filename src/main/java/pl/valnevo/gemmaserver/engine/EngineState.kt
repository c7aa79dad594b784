/*
 * Models the engine's lifecycle as one of four states; only Loaded names a model and its backend.
 */
package pl.valnevo.gemmaserver.engine

/** State of the in-process engine. */
sealed interface EngineState {
    data object Unloaded : EngineState
    data object Loading : EngineState
    data class Loaded(val model: ModelInfo, val backend: Backend) : EngineState
    /**
     * Holds only a text message, with no model or backend attached.
     */
    data class Error(val message: String) : EngineState
}
