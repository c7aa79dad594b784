/*
 * Immutable server settings, all defaulted: port, optional API key and two boolean flags.
 */
package pl.valnevo.gemmaserver.server

data class ServerConfig(
    val port: Int = 11434,
    val apiKey: String? = null,
    val openAiEnabled: Boolean = true,
    val ollamaEnabled: Boolean = true,
)
