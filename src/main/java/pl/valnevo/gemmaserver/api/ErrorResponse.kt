/*
 * Wraps an ApiError in a serializable object whose only property is named error.
 */
package pl.valnevo.gemmaserver.api

import kotlinx.serialization.Serializable

@Serializable
data class ErrorResponse(val error: ApiError)
