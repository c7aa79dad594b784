package pl.valnevo.gemmaserver.media

import java.util.Base64

/**
 * Decodes multimodal attachments into raw bytes + container format.
 *
 * Supports inline base64 `data:` URLs for images and base64 audio blocks.
 * Remote http(s) image URLs are NOT fetched; they are rejected with a
 * [MediaDecodeException].
 */
object MediaDecoder {

    /**
     * 20 MiB = 20,971,520 bytes, checked on decoded bytes, so base64 text may be about 4/3 as
     * long.
     */
    const val MAX_BYTES = 20 * 1024 * 1024

    val IMAGE_FORMATS = setOf("jpeg", "png", "webp")
    val AUDIO_FORMATS = setOf("wav", "mp3")

    /**
     * The MIME group stops at the first ';' or ','; DOT_MATCHES_ALL lets the payload span line
     * breaks.
     */
    private val DATA_URL = Regex("^data:([^;,]+);base64,(.*)$", RegexOption.DOT_MATCHES_ALL)

    /** Decode an image URL value (must be a base64 data: URL). */
    fun decodeImageUrl(url: String): DecodedMedia {
        val m = DATA_URL.matchEntire(url.trim())
            ?: throw MediaDecodeException(
                "image url must be a data: base64 URL (remote URLs unsupported in v1)"
            )
        val mime = m.groupValues[1].lowercase()
        val format = normalizeImageMime(mime)
        // Unlisted types pass through normalization unchanged, e.g. "image/gif" becomes "gif" and
        // is rejected here.
        if (format !in IMAGE_FORMATS) {
            throw MediaDecodeException("unsupported image format: $mime")
        }
        return DecodedMedia(decodeChecked(m.groupValues[2]), format, DecodedMedia.Kind.IMAGE)
    }

    /** Decode a base64 audio block in the given format. */
    fun decodeInputAudio(base64: String, format: String): DecodedMedia {
        // Lowercased first, so "WAV" is accepted and stored as "wav".
        val f = format.lowercase()
        if (f !in AUDIO_FORMATS) {
            throw MediaDecodeException("unsupported audio format: $format")
        }
        return DecodedMedia(decodeChecked(base64), f, DecodedMedia.Kind.AUDIO)
    }

    // Accept both "image/jpeg" and bare "jpeg"; normalize jpg->jpeg.
    private fun normalizeImageMime(mime: String): String = when (mime) {
        "image/jpeg", "image/jpg" -> "jpeg"
        "image/png" -> "png"
        "image/webp" -> "webp"
        else -> mime.removePrefix("image/")
    }

    private fun decodeChecked(base64: String): ByteArray {
        val bytes = try {
            // The basic decoder throws on any character outside the standard alphabet, including
            // line breaks.
            Base64.getDecoder().decode(base64.trim())
        } catch (e: IllegalArgumentException) {
            throw MediaDecodeException("invalid base64 payload")
        }
        // The size check happens only after the whole payload is decoded.
        if (bytes.size > MAX_BYTES) {
            throw MediaDecodeException("attachment exceeds $MAX_BYTES bytes")
        }
        return bytes
    }
}
