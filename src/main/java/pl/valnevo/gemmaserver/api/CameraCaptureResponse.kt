/*
 * Serializable capture reply carrying the model name and text, where image_base64 defaults to null
 * when no image is set.
 */
package pl.valnevo.gemmaserver.api

import kotlinx.serialization.Serializable

@Serializable
data class CameraCaptureResponse(
    val model: String,
    val text: String,
    val image_base64: String? = null
)
