package pl.valnevo.gemmaserver.media

/**
 * Decoded multimodal attachment. [format] is a normalized container
 * format key: images -> "jpeg" | "png" | "webp"; audio -> "wav" | "mp3".
 */
data class DecodedMedia(
    val bytes: ByteArray,
    val format: String,
    val kind: Kind,
) {
    /**
     * Kind decides which format set applies: IMAGE_FORMATS or AUDIO_FORMATS.
     */
    enum class Kind { IMAGE, AUDIO }
}
