/*
 * Serializable holder for a named JSON schema; every field is optional and defaults to null.
 */
package pl.valnevo.gemmaserver.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class JsonSchemaDto(
    val name: String? = null,
    val schema: JsonElement? = null,
    val strict: Boolean? = null
)
