package pl.valnevo.gemmaserver.api

import kotlinx.serialization.Serializable

/** One streamed piece, encoded as OpenAI's `chat.completion.chunk` object. */
@Serializable
data class ChatChunk(
    val id: String,
    val `object`: String = "chat.completion.chunk",
    val created: Long,
    val model: String,
    val choices: List<ChunkChoice>,
)
