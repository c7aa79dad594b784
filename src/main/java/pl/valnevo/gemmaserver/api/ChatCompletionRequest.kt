package pl.valnevo.gemmaserver.api

import kotlinx.serialization.Serializable

/** The OpenAI chat completion body; snake_case names are the JSON keys. */
@Serializable
data class ChatCompletionRequest(
    val model: String? = null,
    val messages: List<ChatMessage> = emptyList(),
    val temperature: Double? = null,
    val top_p: Double? = null,
    val max_tokens: Int? = null,
    val stop: List<String>? = null,
    val stream: Boolean = false,
    val response_format: ResponseFormatDto? = null,
    val reasoning_effort: String? = null,
)
