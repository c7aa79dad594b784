/*
 * Carries one Ollama generate request; defaults fill any field the input omits.
 */
package pl.valnevo.gemmaserver.api

import kotlinx.serialization.Serializable

/**
 * Streaming stays on unless the request sets stream to false.
 */
@Serializable
data class OllamaGenerateRequest(
    val model: String = "local",
    val prompt: String = "",
    val images: List<String>? = null,
    val stream: Boolean = true,
    val system: String? = null,
)
