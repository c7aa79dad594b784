package pl.valnevo.gemmaserver.api

import kotlinx.serialization.Serializable

/** The body of an [ErrorResponse]: {"message": ..., "type": ...}. */
@Serializable
data class ApiError(val message: String, val type: String = "invalid_request_error")
