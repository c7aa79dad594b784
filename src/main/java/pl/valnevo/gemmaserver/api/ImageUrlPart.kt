/*
 * Serializable holder for one image URL, kept as a plain string property named url.
 */
package pl.valnevo.gemmaserver.api

import kotlinx.serialization.Serializable

@Serializable
data class ImageUrlPart(val url: String)
