/*
 * Closed set of media references: an image given by URL, or base64 audio with its format.
 */
package pl.valnevo.gemmaserver.api

sealed interface MediaRef {
    data class ImageUrl(val url: String) : MediaRef
    data class InputAudio(val base64: String, val format: String) : MediaRef
}
