/*
 * Serializable pair of audio data and its format name, both kept as plain strings.
 */
package pl.valnevo.gemmaserver.api

import kotlinx.serialization.Serializable

@Serializable
data class InputAudioPart(val data: String, val format: String)
