package pl.valnevo.gemmaserver.engine

import com.google.ai.edge.litertlm.Channel
import com.google.ai.edge.litertlm.Content
import com.google.ai.edge.litertlm.Contents
import com.google.ai.edge.litertlm.Conversation
import com.google.ai.edge.litertlm.ConversationConfig
import com.google.ai.edge.litertlm.Engine
import com.google.ai.edge.litertlm.EngineConfig
import com.google.ai.edge.litertlm.ExperimentalFlags
import com.google.ai.edge.litertlm.Message
import com.google.ai.edge.litertlm.OpenApiTool
import com.google.ai.edge.litertlm.SamplerConfig
import com.google.ai.edge.litertlm.ToolCall
import com.google.ai.edge.litertlm.tool
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.transform
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * These thought markers are the same strings as ThinkingParser's first marker pair.
 */
private const val THINK_TOKEN = "<|think|>"
private const val THOUGHT_CHANNEL = "thought"
private const val THOUGHT_END = "<channel|>"
private const val THOUGHT_START = "<|channel>thought"

/**
 * Implementacja InferenceEngine na LiteRT-LM (com.google.ai.edge.litertlm).
 * - GPU przez Backend.GPU.
 * - Obrazy i audio w trybie multimodalnym — bajty podaje się bezpośrednio:
 *   Content.ImageBytes / Content.AudioBytes.
 * - NPU mapowane na GPU.
 */
class LiteRtLmEngine(
    private val cacheDir: File,
) : InferenceEngine {

    @Volatile
    private var engine: Engine? = null

    private val _state = MutableStateFlow<EngineState>(EngineState.Unloaded)
    override val state: StateFlow<EngineState> = _state

    override suspend fun load(model: ModelInfo, backend: Backend, options: EngineOptions) =
        withContext(Dispatchers.IO) {
            _state.value = EngineState.Loading
            try {
                // The previous engine is closed before the new one is built. If building fails,
                // the catch leaves nothing loaded.
                engine?.close()
                // Wycinaj treść kanałów (np. "thought") z cache KV między turami.
                ExperimentalFlags.filterChannelContentFromKvCache = true
                val lrtBackend = backend.toLrt(options.cpuThreads)
                val cfg = EngineConfig(
                    modelPath = model.path,
                    backend = lrtBackend,
                    visionBackend = lrtBackend,
                    // Audio zawsze na CPU.
                    audioBackend = com.google.ai.edge.litertlm.Backend.CPU(),
                    maxNumTokens = options.contextTokens,
                    maxNumImages = options.maxImages,
                    cacheDir = cacheDir.absolutePath,
                )
                val e = Engine(cfg)
                e.initialize()
                // The field is set only after initialize() succeeds, so generateRich never sees an
                // uninitialised engine.
                engine = e
                _state.value = EngineState.Loaded(model, backend)
            } catch (t: Throwable) {
                engine = null
                _state.value = EngineState.Error(t.message ?: "load failed")
                throw t
            }
        }

    override fun generate(prompt: MultimodalPrompt, params: GenerationParams): Flow<String> =
        generateRich(prompt, params).transform {
            // Reasoning chunks are dropped, so only answer text reaches this flow.
            if (it is GenChunk.Answer) emit(it.text)
        }

    override fun generateRich(prompt: MultimodalPrompt, params: GenerationParams): Flow<GenChunk> =
        flow {
            // The flow is cold, so this check runs when the flow is collected, not when
            // generateRich is called.
            val e = engine ?: error("engine not loaded")
            val sysText = buildSystemInstruction(prompt.system, params)
            // Kanał "thought" — LiteRT-LM strumieniuje wtedy myśli jako
            // Message.channels["thought"], a treść odpowiedzi idzie do Message.contents
            // (czysta, bez znaczników kanałów Gemmy).
            val channels = if (params.thinking) {
                listOf(Channel(THOUGHT_CHANNEL, THOUGHT_START, THOUGHT_END))
            } else {
                emptyList()
            }
            val cconf = if (sysText != null) {
                ConversationConfig(
                    systemInstruction = Contents.of(sysText),
                    samplerConfig = sampler(params),
                    channels = channels,
                )
            } else {
                ConversationConfig(samplerConfig = sampler(params), channels = channels)
            }
            // Przy strukturalnym wyjściu zbieramy odpowiedź w całości i czyścimy ją na końcu.
            val buffer = if (params.responseFormat != ResponseFormat.None) StringBuilder() else null
            // Holds the thought text already emitted, for this generation only.
            val seenThought = StringBuilder()
            // use() closes the conversation on completion, on error and on cancellation.
            e.createConversation(cconf).use { conv ->
                // Najpierw wszystkie załączniki (obraz/audio), potem tekst.
                conv.sendMessageAsync(buildContents(prompt)).collect { msg ->
                    // Najpierw przyrost z kanału "thought", potem tekst odpowiedzi.
                    emitReasoning(msg, seenThought)
                    val chunk = messageText(msg)
                    if (chunk.isNotEmpty()) {
                        // Without a response format, each non-empty chunk is emitted as soon as it
                        // arrives.
                        if (buffer != null) buffer.append(chunk) else emit(GenChunk.Answer(chunk))
                    }
                }
            }
            if (buffer != null) {
                // In structured mode no Answer is emitted during streaming. Exactly one cleaned
                // Answer follows the stream, even when the model produced no text.
                emit(GenChunk.Answer(StructuredOutput.clean(buffer.toString())))
            }
        }

    /**
     * Buduje instrukcję systemową z nakładki promptu klienta, dopisku wymuszającego
     * strukturalny format wyjścia oraz znacznika `<|think|>` włączającego kanałową
     * chain-of-thought modelu. Zwraca null, gdy nie ma nic do dodania.
     */
    private fun buildSystemInstruction(base: String?, params: GenerationParams): String? {
        val out = StringBuilder()
        if (base != null) out.append(base)
        StructuredOutput.systemSuffix(params.responseFormat)?.let {
            // The blank line is added only when base text exists. For example, base "" plus a
            // suffix yields just the suffix.
            if (out.isNotEmpty()) out.append("\n\n")
            out.append(it)
        }
        // The marker is appended with no separator. With thinking alone the instruction is exactly
        // "<|think|>".
        if (params.thinking) out.append(THINK_TOKEN)
        // An empty result becomes null, which selects the config without a systemInstruction.
        return out.toString().takeIf { it.isNotEmpty() }
    }

    /** Emituje przyrost treści z kanału "thought" (delta po seen). */
    private suspend fun FlowCollector<GenChunk>.emitReasoning(
        msg: Message,
        seen: StringBuilder,
    ) {
        val thought = msg.channels[THOUGHT_CHANNEL] ?: return
        // The channel text is cumulative. When it still begins with what was already sent, only
        // the new tail goes out. For example, seen "Let" and thought "Let me" gives " me".
        // Otherwise the whole channel text is emitted and appended to seen.
        val delta = if (thought.startsWith(seen.toString())) thought.substring(seen.length) else thought
        if (delta.isNotEmpty()) {
            seen.append(delta)
            emit(GenChunk.Reasoning(delta))
        }
    }

    private fun sampler(p: GenerationParams) = SamplerConfig(
        topK = p.topK,
        topP = p.topP,
        temperature = p.temperature,
    )

    /** Sklejka tekstowych elementów wiadomości modelu (kanałowa treść już poza nią). */
    private fun messageText(msg: Message): String =
        msg.contents.contents.filterIsInstance<Content.Text>().joinToString("") { it.text }

    /**
     * Wiadomość multimodalna: najpierw każdy załącznik jako osobny blok bajtów, na końcu
     * tekst.
     */
    private fun buildContents(prompt: MultimodalPrompt): Contents {
        val parts = ArrayList<Content>()
        for (att in prompt.attachments) {
            when (att) {
                is Attachment.Image -> parts.add(Content.ImageBytes(att.bytes))
                is Attachment.Audio -> parts.add(Content.AudioBytes(att.bytes))
            }
        }
        parts.add(Content.Text(prompt.text))
        return Contents.of(*parts.toTypedArray())
    }

    // ─── Function calling ───────────────────────────────────────────────────────
    // LiteRT-LM nie wykonuje tu narzędzi sam (automaticToolCalling = false): narzędzia
    // są rejestrowane jako OpenApiTool ze schematem JSON, a ich execute() jest celowo
    // no-opem — wywołania narzędzi zwracamy klientowi. Historia trafia do rozmowy jako
    // initialMessages, a ostatnia wiadomość idzie przez sendMessage.
    override suspend fun chatWithTools(
        history: List<EngineMessage>,
        tools: List<ToolSpec>,
        params: GenerationParams,
    ): ChatOutcome = withContext(Dispatchers.IO) {
        val e = engine ?: error("engine not loaded")
        val systemText = history.firstOrNull { it.role == "system" }?.text
        val lrtTools = tools.map { tool(it.toOpenApiTool()) }
        val rest = history.filter { it.role != "system" }
        // Every non-system message except the last seeds the conversation. The last one is sent
        // below. Only the first system message is used, because the filter above drops all of
        // them from the history.
        val initial = rest.dropLast(1).map { it.toLrt() }
        val last = rest.lastOrNull()
        val config = ConversationConfig(
            systemInstruction = systemText?.let { Contents.of(it) },
            initialMessages = initial,
            tools = lrtTools,
            samplerConfig = sampler(params),
            automaticToolCalling = false,
        )
        e.createConversation(config).use { conv ->
            val resp = if (last != null) conv.sendMessage(last.lrtContentsFor())
            else conv.sendMessage(Contents.of(""))
            val calls = resp.toolCalls
            if (calls.isNotEmpty()) {
                // Ids are positional within this one response ("call_1", "call_2", …). They
                // restart at 1 on every call.
                ChatOutcome.Calls(calls.mapIndexed { i, tc ->
                    ToolCallOut("call_${i + 1}", tc.name, mapToJson(tc.arguments))
                })
            } else {
                ChatOutcome.Text(messageText(resp))
            }
        }
    }

    /** Adapter ToolSpec → OpenApiTool. execute() to no-op. */
    private fun ToolSpec.toOpenApiTool() = object : OpenApiTool {
        // parametersJson is inserted verbatim, so it must already be a valid JSON value.
        override fun getToolDescriptionJsonString(): String =
            """{"name":${jsonStr(name)},"description":${jsonStr(description)},"parameters":$parametersJson}"""
        override fun execute(paramsJsonString: String): String = "{}"
    }

    /** Wiadomość historii → LiteRT-LM (assistant z toolCalls / tool_result jako tool(...)). */
    private fun EngineMessage.toLrt(): Message = when (role) {
        "assistant" -> if (toolCalls.isNotEmpty()) {
            Message.model(
                contents = Contents.of(text ?: ""),
                toolCalls = toolCalls.map { ToolCall(it.name, jsonToMap(it.argumentsJson)) },
                emptyMap(),
            )
        } else Message.model(text ?: "")
        "tool" -> Message.tool(Contents.of(Content.ToolResponse(toolName ?: "", toolResult ?: "")))
        else -> Message.user(text ?: "")
    }

    /** Ostatnia wiadomość historii — to, co wchodzi w sendMessage. */
    private fun EngineMessage.lrtContentsFor(): Contents = when (role) {
        "tool" -> Contents.of(Content.ToolResponse(toolName ?: "", toolResult ?: ""))
        else -> Contents.of(Content.Text(text ?: ""))
    }

    /** toolCall.arguments (java.util.Map<String,Object>) → JSON object string. */
    private fun mapToJson(m: Map<String, Any?>): String =
        m.entries.joinToString(",", "{", "}") { jsonStr(it.key) + ":" + anyToJson(it.value) }

    private fun anyToJson(v: Any?): String = when (v) {
        null -> "null"
        is String -> jsonStr(v)
        is Boolean, is Number -> v.toString()
        is Map<*, *> -> v.entries.joinToString(",", "{", "}") { jsonStr(it.key.toString()) + ":" + anyToJson(it.value) }
        is Iterable<*> -> v.joinToString(",", "[", "]") { anyToJson(it) }
        else -> jsonStr(v.toString())
    }

    /** JSON argumentów → mapa; niepoprawny JSON lub nie-obiekt daje pustą mapę, nulle są pomijane. */
    private fun jsonToMap(s: String): Map<String, Any> {
        // Malformed JSON or a non-object yields an empty map rather than an exception.
        val obj = runCatching { Json.parseToJsonElement(s) }.getOrNull() as? JsonObject
            ?: return emptyMap()
        val out = LinkedHashMap<String, Any>()
        for ((k, v) in obj) {
            jsonElToAny(v)?.let { out[k] = it }
        }
        return out
    }

    /**
     * Nulls are dropped at every depth, even inside arrays, so [1,null,2] becomes [1,2].
     * Non-string numbers become Long when integral, otherwise Double, so 3 is read as Long 3 and
     * 3.5 as Double 3.5.
     */
    private fun jsonElToAny(el: JsonElement): Any? = when (el) {
        is JsonObject -> el.entries.mapNotNull { (k, v) -> jsonElToAny(v)?.let { k to it } }.toMap()
        is JsonArray -> el.mapNotNull { jsonElToAny(it) }
        is JsonPrimitive -> if (el.isString) el.content
        else el.booleanOrNull ?: el.longOrNull ?: el.doubleOrNull ?: el.content
        else -> null
    }

    /**
     * Quote, backslash, newline, carriage return and tab get short escapes, other control
     * characters \u escapes. Every other character is copied as is.
     */
    private fun jsonStr(s: String): String = buildString {
        append('"')
        for (c in s) when (c) {
            '"' -> append("\\\""); '\\' -> append("\\\\"); '\n' -> append("\\n")
            '\r' -> append("\\r"); '\t' -> append("\\t")
            in '\u0000'..'\u001f' -> append("\\u%04x".format(c.code)); else -> append(c)
        }
        append('"')
    }

    override suspend fun unload() = withContext(Dispatchers.IO) {
        // When nothing is loaded, this only resets the state.
        engine?.close()
        engine = null
        _state.value = EngineState.Unloaded
    }

    private fun Backend.toLrt(cpuThreads: Int?): com.google.ai.edge.litertlm.Backend = when (this) {
        // cpuThreads may be null and is passed through unchanged. The GPU branches ignore it.
        Backend.CPU -> com.google.ai.edge.litertlm.Backend.CPU(cpuThreads)
        Backend.GPU -> com.google.ai.edge.litertlm.Backend.GPU()
        // LiteRT-LM nie ma NPU — degradujemy do GPU.
        Backend.NPU -> com.google.ai.edge.litertlm.Backend.GPU()
    }
}
