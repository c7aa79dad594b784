package pl.valnevo.gemmaserver.engine

/**
 * Splits model output whose reasoning is delimited by `<|channel>thought … <channel|>` or
 * `<think> … </think>` markers. [split] returns (thinking, answer); text without markers
 * is returned trimmed as the answer with empty thinking.
 */
object ThinkingParser {
    // Ordered pairs: the first opener found wins. An opener with no close marker yields
    // everything after it as thinking and an empty answer.
    private val markerPairs = listOf("<|channel>thought" to "<channel|>", "<think>" to "</think>")

    fun split(raw: String): Pair<String, String> {
        for ((open, close) in markerPairs) {
            // Pairs are tried in list order, so a channel marker wins even if a think tag appears
            // earlier.
            val s = raw.indexOf(open)
            if (s < 0) continue
            val contentStart = s + open.length
            val e = raw.indexOf(close, contentStart)
            // Text before the opener is dropped. Example: `x<think>a</think> b` gives ("a", "b").
            return if (e < 0) raw.substring(contentStart).trim() to ""
            else raw.substring(contentStart, e).trim() to raw.substring(e + close.length).trim()
        }
        return "" to raw.trim()
    }
}
