/*
 * Serializable choice holding a Delta instead of a full message; index defaults to 0,
 * finish_reason to null.
 */
package pl.valnevo.gemmaserver.api

import kotlinx.serialization.Serializable

@Serializable
data class ChunkChoice(
    val index: Int = 0,
    val delta: Delta,
    val finish_reason: String? = null
)
