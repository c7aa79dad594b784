package pl.valnevo.gemmaserver.engine

/** One piece of streamed output: answer text or the model's reasoning. */
sealed interface GenChunk {
    data class Answer(val text: String) : GenChunk
    data class Reasoning(val text: String) : GenChunk
}
