package pl.valnevo.gemmaserver.engine

/** Tool call emitted by the model. [argumentsJson] is a JSON-object string. */
data class ToolCallOut(val id: String, val name: String, val argumentsJson: String)
