package pl.valnevo.gemmaserver.api

import kotlinx.serialization.Serializable

/** One OpenAI chat message; content is a string or an array of parts. */
@Serializable
data class ChatMessage(
    val role: String,
    @Serializable(with = ContentSerializer::class)
    val content: MessageContent = MessageContent.Text(""),
)
