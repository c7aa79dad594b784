/*
 * Serializable model entry where only id is required, since object and owned_by default to "model"
 * and "local".
 */
package pl.valnevo.gemmaserver.api

import kotlinx.serialization.Serializable

@Serializable
data class ModelObject(
    val id: String,
    val `object`: String = "model",
    val owned_by: String = "local"
)
