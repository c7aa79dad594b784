/*
 * Describes a partial update to the app settings that is decoded from a serialized body, in which
 * any field left out defaults to null. The applyTo method merges that patch onto an existing
 * settings value through copy and returns a new settings object. Backend and profile are given as
 * strings and are matched to their enum constants when the patch is applied.
 */
package pl.valnevo.gemmaserver.api

import kotlinx.serialization.Serializable
import pl.valnevo.gemmaserver.engine.Backend
import pl.valnevo.gemmaserver.settings.AppSettings
import pl.valnevo.gemmaserver.settings.PerformanceProfile

/** Partial update of [AppSettings]; a null field keeps the current value. */
@Serializable
data class SettingsPatch(
    val port: Int? = null,
    val requireToken: Boolean? = null,
    val apiKey: String? = null,
    val openAiEnabled: Boolean? = null,
    val ollamaEnabled: Boolean? = null,
    val backend: String? = null,
    val profile: String? = null,
    val cameraApiEnabled: Boolean? = null,
    val mqttEnabled: Boolean? = null,
    val mqttHost: String? = null,
    val mqttPort: Int? = null,
    val mqttUser: String? = null,
    val mqttPass: String? = null,
    val mqttBaseTopic: String? = null,
    val selectedModelId: String? = null
) {
    /**
     * Each non-null field overrides the value in s, and every null field keeps the value from s.
     * For backend and profile, the string is uppercased before the lookup. A name that matches no
     * constant makes valueOf throw, runCatching turns that into null, and the current value is
     * kept.
     */
    fun applyTo(s: AppSettings): AppSettings = s.copy(
        port = port ?: s.port,
        apiKey = apiKey ?: s.apiKey,
        requireToken = requireToken ?: s.requireToken,
        openAiEnabled = openAiEnabled ?: s.openAiEnabled,
        ollamaEnabled = ollamaEnabled ?: s.ollamaEnabled,
        // Unknown enum names fall back to the current value
        backend = this.backend
            ?.let { runCatching { Backend.valueOf(it.uppercase()) }.getOrNull() }
            ?: s.backend,
        profile = this.profile
            ?.let { runCatching { PerformanceProfile.valueOf(it.uppercase()) }.getOrNull() }
            ?: s.profile,
        cameraApiEnabled = cameraApiEnabled ?: s.cameraApiEnabled,
        mqttEnabled = mqttEnabled ?: s.mqttEnabled,
        mqttHost = mqttHost ?: s.mqttHost,
        mqttPort = mqttPort ?: s.mqttPort,
        mqttUser = mqttUser ?: s.mqttUser,
        mqttPass = mqttPass ?: s.mqttPass,
        mqttBaseTopic = mqttBaseTopic ?: s.mqttBaseTopic,
        selectedModelId = selectedModelId ?: s.selectedModelId
    )
}
