/*
 * Camera capture request for kotlinx.serialization: the property names serve as the keys as
 * written, absent fields take these defaults, and the sampling settings default to null.
 */
package pl.valnevo.gemmaserver.api

import kotlinx.serialization.Serializable

@Serializable
data class CameraCaptureRequest(
    val prompt: String = "Describe what you see.",
    val camera: String = "back",
    val return_image: Boolean = false,
    val temperature: Float? = null,
    val top_p: Float? = null,
    val max_tokens: Int? = null,
)
