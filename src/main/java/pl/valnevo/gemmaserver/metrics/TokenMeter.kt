package pl.valnevo.gemmaserver.metrics

/**
 * Token counts here are estimated as ~4 chars/token rather than counted by a
 * tokenizer; these numbers should be treated as estimates.
 */
object TokenMeter {
    /**
     * Rounds up: 1–4 chars give 1 token, 5 give 2.
     */
    fun estimateTokens(text: String): Int = if (text.isEmpty()) 0 else (text.length + 3) / 4

    /**
     * Non-positive elapsed time yields 0.0.
     */
    fun tokensPerSecond(tokens: Int, elapsedMillis: Long): Double =
        if (elapsedMillis <= 0) 0.0 else tokens * 1000.0 / elapsedMillis
}
