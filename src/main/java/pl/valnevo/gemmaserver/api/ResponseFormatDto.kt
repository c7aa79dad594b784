/*
 * Serializable form with a type that defaults to "text" and an optional json_schema that stays
 * null unless given.
 */
package pl.valnevo.gemmaserver.api

import kotlinx.serialization.Serializable

@Serializable
data class ResponseFormatDto(val type: String = "text", val json_schema: JsonSchemaDto? = null)
