/*
 * A chat request body whose omitted fields default to model "local", no messages, and streaming.
 */
package pl.valnevo.gemmaserver.api

import kotlinx.serialization.Serializable

@Serializable
data class OllamaChatRequest(
    val model: String = "local",
    val messages: List<OllamaChatMessage> = emptyList(),
    val stream: Boolean = true,
)
