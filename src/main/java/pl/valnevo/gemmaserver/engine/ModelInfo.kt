/*
 * Identifies a model to load; LiteRtLmEngine.load hands its path to the engine config.
 */
package pl.valnevo.gemmaserver.engine

data class ModelInfo(
    val id: String,
    val path: String,
    val sizeBytes: Long,
)
