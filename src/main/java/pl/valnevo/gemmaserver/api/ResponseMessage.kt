/*
 * Serializable message whose role defaults to "assistant", with required content and a
 * reasoning_content that is null unless set.
 */
package pl.valnevo.gemmaserver.api

import kotlinx.serialization.Serializable

@Serializable
data class ResponseMessage(val role: String = "assistant", val content: String, val reasoning_content: String? = null)
