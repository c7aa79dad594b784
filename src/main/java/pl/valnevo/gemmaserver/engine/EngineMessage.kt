package pl.valnevo.gemmaserver.engine

/**
 * A single message passed into the engine. A tool result is encoded by
 * [toolName] + [toolResult].
 */
data class EngineMessage(
    val role: String,
    val text: String? = null,
    val toolCalls: List<ToolCallOut> = emptyList(),
    /** Set when this is a tool result message. The function name. */
    val toolName: String? = null,
    /** Set when this is a tool result message. The result payload. */
    val toolResult: String? = null,
)
