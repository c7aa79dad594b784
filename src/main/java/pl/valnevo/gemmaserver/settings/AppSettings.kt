package pl.valnevo.gemmaserver.settings

import pl.valnevo.gemmaserver.engine.Backend

/**
 * Konfiguracja aplikacji wraz z domyślnymi wartościami.
 */
data class AppSettings(
    val port: Int = 11434,
    val host: String = "0.0.0.0",
    val apiKey: String = "",
    val requireToken: Boolean = false,
    val openAiEnabled: Boolean = true,
    val ollamaEnabled: Boolean = true,
    val backend: Backend = Backend.GPU,
    val profile: PerformanceProfile = PerformanceProfile.BALANCED,
    val accessScope: AccessScope = AccessScope.LAN,
    val autoStartOnBoot: Boolean = false,
    val keepScreenOn: Boolean = true,
    val thermalCutoffC: Int = 45,
    val batteryCutoffPct: Int = 15,
    val darkTheme: Boolean = true,
    val selectedModelId: String? = null,
    val mqttEnabled: Boolean = false,
    val mqttHost: String = "",
    val mqttPort: Int = 1883,
    val mqttUser: String = "",
    val mqttPass: String = "",
    val mqttBaseTopic: String = "homeassistant",
    // Domyślnie wyłączone.
    val cameraApiEnabled: Boolean = false
)
