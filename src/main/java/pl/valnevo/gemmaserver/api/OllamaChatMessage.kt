/*
 * One chat turn, where content defaults to empty and images may be null.
 */
package pl.valnevo.gemmaserver.api

import kotlinx.serialization.Serializable

@Serializable
data class OllamaChatMessage(
    val role: String,
    val content: String = "",
    val images: List<String>? = null,
)
