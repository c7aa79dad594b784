package pl.valnevo.gemmaserver.api

import kotlinx.serialization.Serializable

/** A whole reply, encoded as OpenAI's `chat.completion` object. */
@Serializable
data class ChatCompletionResponse(
    val id: String,
    val `object`: String = "chat.completion",
    val created: Long,
    val model: String,
    val choices: List<Choice>,
)
