package pl.valnevo.gemmaserver.engine

/** Result of a chat turn. */
sealed interface ChatOutcome {
    /** Plain text reply. */
    data class Text(val text: String) : ChatOutcome

    /** Tool calls reply. */
    data class Calls(val calls: List<ToolCallOut>) : ChatOutcome
}
