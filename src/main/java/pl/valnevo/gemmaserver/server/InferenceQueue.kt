/*
 * Wraps an InferenceEngine so that streaming generation, rich streaming and tool chats share one
 * coroutine Mutex and never reach the engine at the same time.
 */
package pl.valnevo.gemmaserver.server

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import pl.valnevo.gemmaserver.engine.ChatOutcome
import pl.valnevo.gemmaserver.engine.EngineMessage
import pl.valnevo.gemmaserver.engine.GenChunk
import pl.valnevo.gemmaserver.engine.GenerationParams
import pl.valnevo.gemmaserver.engine.InferenceEngine
import pl.valnevo.gemmaserver.engine.MultimodalPrompt
import pl.valnevo.gemmaserver.engine.ToolSpec

/**
 * Serializes all engine access (generation + tool calls) behind a single mutex,
 * so only one request uses the engine at a time.
 */
class InferenceQueue(private val engine: InferenceEngine) {
    private val mutex = Mutex()

    /**
     * The lock is taken only when the returned flow is collected, and it is held until the engine
     * flow finishes or collection is cancelled, so a slow collector keeps other requests waiting.
     */
    fun generate(prompt: MultimodalPrompt, params: GenerationParams): Flow<String> = flow {
        mutex.withLock { emitAll(engine.generate(prompt, params)) }
    }

    fun generateRich(prompt: MultimodalPrompt, params: GenerationParams): Flow<GenChunk> = flow {
        mutex.withLock { emitAll(engine.generateRich(prompt, params)) }
    }

    /**
     * Suspends until the lock is free, then holds it for the whole engine call.
     */
    suspend fun chatWithTools(
        history: List<EngineMessage>,
        tools: List<ToolSpec>,
        params: GenerationParams,
    ): ChatOutcome = mutex.withLock { engine.chatWithTools(history, tools, params) }
}
