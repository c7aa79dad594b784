package pl.valnevo.gemmaserver.engine

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map

/** Local runtime for on-device inference. */
interface InferenceEngine {
    val state: StateFlow<EngineState>
    suspend fun load(model: ModelInfo, backend: Backend, options: EngineOptions = EngineOptions())
    suspend fun unload()

    /** Generate a response as streamed text chunks. */
    fun generate(prompt: MultimodalPrompt, params: GenerationParams): Flow<String>

    /**
     * Generate streamed output as [GenChunk]s. Default maps [generate] to answer-only chunks.
     */
    fun generateRich(prompt: MultimodalPrompt, params: GenerationParams): Flow<GenChunk> =
        generate(prompt, params).map { GenChunk.Answer(it) }

    /**
     * One round of tool-enabled chat: the model either calls one of [tools] or answers.
     * Unsupported unless an implementation overrides it.
     */
    suspend fun chatWithTools(
        history: List<EngineMessage>,
        tools: List<ToolSpec>,
        params: GenerationParams,
    ): ChatOutcome = throw UnsupportedOperationException("tools not supported")
}
