/*
 * Holds a tool's name, its description and its parameters as one JSON string.
 */
package pl.valnevo.gemmaserver.engine

data class ToolSpec(val name: String, val description: String, val parametersJson: String)
