/*
 * Serializable request that carries one action string, which is required because it has no
 * default.
 */
package pl.valnevo.gemmaserver.api

import kotlinx.serialization.Serializable

@Serializable
data class ServerActionRequest(val action: String)
