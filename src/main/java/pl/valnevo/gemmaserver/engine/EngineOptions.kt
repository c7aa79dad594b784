package pl.valnevo.gemmaserver.engine

/**
 * Backend-specific engine options. Each field may be null to indicate
 * "leave whatever the backend picks".
 */
data class EngineOptions(
    val cpuThreads: Int? = null,
    val contextTokens: Int? = null,
    val maxImages: Int? = null,
)
