/*
 * Serializable request with two image fields and optional labels, prompt and temperature.
 */
package pl.valnevo.gemmaserver.api

import kotlinx.serialization.Serializable

@Serializable
data class VisionDetectRequest(
    val image: String? = null,
    val image_url: String? = null,
    val labels: List<String>? = null,
    val prompt: String? = null,
    val temperature: Float? = null
) {
    /**
     * Returns image, falling back to image_url only when image is null; both null gives null.
     */
    fun source(): String? = image ?: image_url
}
