package pl.valnevo.gemmaserver.engine

/** Per-request generation parameters. */
data class GenerationParams(
    val temperature: Float = 0.8f,
    val topP: Float = 0.95f,
    val topK: Int = 40,
    /** Upper bound on output tokens. */
    val maxTokens: Int? = null,
    val stop: List<String> = emptyList(),
    val responseFormat: ResponseFormat = ResponseFormat.None,
    /** Whether the model's thinking trace is requested. */
    val thinking: Boolean = false,
)
