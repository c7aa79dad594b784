/*
 * Message fields that are all optional, each null by default.
 */
package pl.valnevo.gemmaserver.api

import kotlinx.serialization.Serializable

@Serializable
data class Delta(
    val role: String? = null,
    val content: String? = null,
    val reasoning_content: String? = null,
)
