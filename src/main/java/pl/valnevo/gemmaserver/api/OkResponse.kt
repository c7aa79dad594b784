/*
 * Serializable acknowledgement body whose ok flag defaults to true, with an optional message.
 */
package pl.valnevo.gemmaserver.api

import kotlinx.serialization.Serializable

@Serializable
data class OkResponse(val ok: Boolean = true, val message: String? = null)
