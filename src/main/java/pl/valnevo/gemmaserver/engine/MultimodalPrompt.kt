package pl.valnevo.gemmaserver.engine

/** Input to the engine: optional [system] text, user [text] and [attachments]. */
data class MultimodalPrompt(
    val system: String?,
    val text: String,
    val attachments: List<Attachment> = emptyList(),
)
