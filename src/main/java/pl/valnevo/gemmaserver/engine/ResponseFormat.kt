/*
 * Selects structured output: any format except None makes generation buffer the whole answer and
 * clean it as JSON.
 */
package pl.valnevo.gemmaserver.engine

/** Desired structured-output format. */
sealed interface ResponseFormat {
    data object None : ResponseFormat
    data object JsonObject : ResponseFormat
    data class JsonSchema(val schema: String, val name: String? = null) : ResponseFormat
}
