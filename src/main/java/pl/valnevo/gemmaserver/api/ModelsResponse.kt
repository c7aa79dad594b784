/*
 * Serializable response that lists model entries, with its object field defaulting to "list".
 */
package pl.valnevo.gemmaserver.api

import kotlinx.serialization.Serializable

@Serializable
data class ModelsResponse(
    val `object`: String = "list",
    val data: List<ModelObject>,
)
