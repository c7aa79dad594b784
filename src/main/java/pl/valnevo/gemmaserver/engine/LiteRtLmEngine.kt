package pl.valnevo.gemmaserver.engine

/**
 * These thought markers are the same strings as ThinkingParser's first marker pair.
 */
private const val THINK_TOKEN = "<|think|>"
private const val THOUGHT_CHANNEL = "thought"
private const val THOUGHT_END = "<channel|>"
private const val THOUGHT_START = "<|channel>thought"
