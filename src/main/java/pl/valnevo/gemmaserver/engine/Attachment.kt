package pl.valnevo.gemmaserver.engine

/**
 * A binary attachment supplied by a caller (image or audio).
 *
 * @param bytes raw bytes of the attachment.
 * @param format container or codec hint, such as "jpeg", "png", or "wav".
 */
sealed interface Attachment {
    /**
     * Generated equals compares the byte arrays by reference, so equal contents differ.
     */
    data class Image(val bytes: ByteArray, val format: String) : Attachment

    data class Audio(val bytes: ByteArray, val format: String) : Attachment
}
