/*
 * One serializable content piece: a type string plus optional text, image or audio payloads.
 */
package pl.valnevo.gemmaserver.api

import kotlinx.serialization.Serializable

@Serializable
data class ContentPart(
    val type: String,
    val text: String? = null,
    val image_url: ImageUrlPart? = null,
    val input_audio: InputAudioPart? = null,
)
