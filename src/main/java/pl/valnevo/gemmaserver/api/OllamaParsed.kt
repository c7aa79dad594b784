package pl.valnevo.gemmaserver.api

/**
 * A normalized description of one Ollama request after parsing: an optional system prompt, the
 * prompt text, and the images as raw base64 strings (not decoded), exactly like the wire form.
 */
data class OllamaParsed(
    val system: String?,
    /** The prompt body. */
    val text: String,
    val imagesB64: List<String>,
) {
    /** The engine-facing name for [imagesB64] (the vision list). Same underlying data. */
    val attachments: List<String> get() = imagesB64
}
