package pl.valnevo.gemmaserver.api

import kotlinx.serialization.Serializable

/**
 * Serializable snapshot of the server's status and settings for the admin view.
 */
@Serializable
data class AdminState(
    // Live status.
    val loaded: Boolean,
    val model: String,
    val backend: String,
    val uptimeSeconds: Long,
    val totalRequests: Long,
    val remoteControl: Boolean,
    // Applied settings.
    val port: Int,
    val backendSetting: String,
    val profile: String,
    val selectedModelId: String? = null,
    val requireToken: Boolean,
    val openAiEnabled: Boolean,
    val ollamaEnabled: Boolean,
    val cameraApiEnabled: Boolean,
    val mqttEnabled: Boolean,
    val mqttHost: String,
    val mqttPort: Int,
    val mqttBaseTopic: String,
    val availableModels: List<String>,
)
