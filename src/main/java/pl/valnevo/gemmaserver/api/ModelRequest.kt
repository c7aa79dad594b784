/*
 * Serializable request body that carries one model identifier string.
 */
package pl.valnevo.gemmaserver.api

import kotlinx.serialization.Serializable

@Serializable
data class ModelRequest(val id: String)
