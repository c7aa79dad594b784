/*
 * Serializable choice pairing an index with its ResponseMessage; finish_reason defaults to "stop".
 */
package pl.valnevo.gemmaserver.api

import kotlinx.serialization.Serializable

@Serializable
data class Choice(
    val index: Int,
    val message: ResponseMessage,
    val finish_reason: String = "stop"
)
