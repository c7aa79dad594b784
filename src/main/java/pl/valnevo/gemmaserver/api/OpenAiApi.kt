package pl.valnevo.gemmaserver.api

import kotlinx.serialization.json.JsonElement
import pl.valnevo.gemmaserver.engine.GenerationParams
import pl.valnevo.gemmaserver.engine.ResponseFormat

/**
 * Maps the OpenAI-compatible wire format to the engine's parsed messages and [GenerationParams],
 * and builds sync responses and streamed SSE frames.
 */
object OpenAiApi {

    /**
     * Collapse OpenAI messages into the engine's minimal request shape: one prompt string plus an
     * ordered list of [MediaRef]s.
     * - `system` messages: their text becomes [ParsedMessages.system]; with multiple system
     *   messages, their text is joined in order with newlines.
     * - Every other role feeds the prompt transcript; non-empty text pieces are joined with
     *   newlines, and image / audio parts are collected as media.
     */
    fun parse(request: ChatCompletionRequest): ParsedMessages {
        var system: String? = null
        val transcript = StringBuilder()
        val data = mutableListOf<MediaRef>()
        for (message in request.messages) {
            when (val c = message.content) {
                is MessageContent.Text -> {
                    // Only plain-text content is checked for the system role. A system message
                    // sent as parts goes through the parts branch, into the transcript and media
                    // like any other role.
                    if (message.role == "system") system = appendOrSet(system, c.text) else {
                        // Empty pieces are skipped, so joining adds no blank line for them.
                        if (c.text.isNotEmpty()) transcript.appendOrSetLine(c.text)
                    }
                }
                is MessageContent.Parts -> for (part in c.parts) when (part.type) {
                    "text" -> part.text?.takeIf { it.isNotEmpty() }?.let { transcript.appendOrSetLine(it) }
                    "image_url" -> part.image_url?.let { data += MediaRef.ImageUrl(it.url) }
                    "input_audio" ->
                        part.input_audio?.let { data += MediaRef.InputAudio(it.data, it.format) }
                }
            }
        }
        // The system prompt stays null when no plain-text system message arrived. Media keep the
        // order they appear in across all messages and roles.
        return ParsedMessages(system, transcript.toString(), data)
    }

    /**
     * A null or empty existing value counts as unset, so system texts "", "a", "b" give "a\nb"
     * with no leading newline.
     */
    private fun appendOrSet(existing: String?, add: String): String =
        if (!existing.isNullOrEmpty()) existing + "\n" + add else add

    /**
     * Newlines go only between pieces: "hi" then "there" gives "hi\nthere", with no leading or
     * trailing newline.
     */
    private fun StringBuilder.appendOrSetLine(text: String) {
        if (isNotEmpty()) append('\n').append(text) else append(text)
    }

    /** Per-request knobs with defaults for omitted fields; `reasoning_effort` toggles thinking. */
    fun params(request: ChatCompletionRequest): GenerationParams {
        // Starting from the defaults keeps every omitted field at its engine default; only
        // non-null wire values override.
        val base = GenerationParams()
        return base.copy(
            temperature = request.temperature?.toFloat() ?: base.temperature,
            topP = request.top_p?.toFloat() ?: base.topP,
            maxTokens = request.max_tokens ?: base.maxTokens,
            stop = request.stop ?: base.stop,
            responseFormat = responseFormat(request.response_format),
            // Any non-"none" effort turns thinking on, while omitted or "none" keeps it off.
            thinking = request.reasoning_effort?.let { it.lowercase() != "none" } ?: false,
        )
    }

    /** Map the wire `response_format`; absent / `text` is free-form, anything unrecognised too. */
    private fun responseFormat(dto: ResponseFormatDto?): ResponseFormat = when (dto?.type) {
        "json_object" -> ResponseFormat.JsonObject
        "json_schema" -> ResponseFormat.JsonSchema(
            schema = dto.json_schema?.schema?.let { llmJson.encodeToString(JsonElement.serializer(), it) }
                ?: "{}",
            name = dto.json_schema?.name,
        )
        else -> ResponseFormat.None
    }

    /**
     * Build a sync completion response. [reasoning] is the captured scratchpad, surfaced as
     * `message.reasoning_content`; null or empty leaves it unset.
     */
    fun syncResponse(
        id: String,
        created: Long,
        model: String,
        content: String,
        reasoning: String? = null,
    ) = ChatCompletionResponse(
        id = id,
        created = created,
        model = model,
        choices = listOf(Choice(index = 0, message = ResponseMessage(content = content, reasoning_content = reasoning?.takeIf { it.isNotEmpty() }))),
    )

    /** Serialize one streamed content delta into a `data:` SSE frame. */
    fun sseChunk(id: String, created: Long, model: String, delta: String): String =
        sseFrame(
            ChatChunk(
                id = id, created = created, model = model,
                choices = listOf(ChunkChoice(delta = Delta(content = delta))),
            ),
        )

    /** Serialize one streamed reasoning delta as a `reasoning_content` `data:` SSE frame. */
    fun sseReasoningChunk(id: String, created: Long, model: String, delta: String): String =
        sseFrame(
            ChatChunk(
                id = id, created = created, model = model,
                choices = listOf(ChunkChoice(delta = Delta(reasoning_content = delta))),
            ),
        )

    /**
     * SSE ends an event at a blank line, so each frame closes with two newlines.
     */
    private fun sseFrame(chunk: ChatChunk): String =
        "data: ${llmJson.encodeToString(ChatChunk.serializer(), chunk)}\n\n"

    /** The terminal `[DONE]` frame. */
    fun sseDone(): String = "data: [DONE]\n\n"
}
