/*
 * Persists the app's AppSettings and two Pro flags in a Preferences DataStore, exposing each as a
 * Flow that emits again whenever the stored data changes. Reads lay stored keys over a default
 * AppSettings, so any absent key yields that field's default. Writes go through update, which
 * copies every settings field in one edit, or through setPro and setDevPro, which each change one
 * flag. The Pro flags use their own keys, so update never touches them.
 */
package pl.valnevo.gemmaserver.settings

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import pl.valnevo.gemmaserver.engine.Backend

class SettingsStore(private val context: Context) {

    /**
     * A fresh AppSettings() supplies the defaults on each emission, so a first run with an empty
     * store emits a pure default object.
     */
    val settings: Flow<AppSettings> = context.dataStore.data.map { p ->
        val d = AppSettings()
        d.copy(
            port = p[Keys.port] ?: d.port,
            apiKey = p[Keys.apiKey] ?: d.apiKey,
            requireToken = p[Keys.requireToken] ?: d.requireToken,
            openAiEnabled = p[Keys.openai] ?: d.openAiEnabled,
            ollamaEnabled = p[Keys.ollama] ?: d.ollamaEnabled,
            backend = p[Keys.backend]?.let { runCatching { Backend.valueOf(it) }.getOrNull() } ?: d.backend,
            profile = p[Keys.profile]?.let { runCatching { PerformanceProfile.valueOf(it) }.getOrNull() } ?: d.profile,
            accessScope = p[Keys.scope]?.let { runCatching { AccessScope.valueOf(it) }.getOrNull() } ?: d.accessScope,
            autoStartOnBoot = p[Keys.autoStart] ?: d.autoStartOnBoot,
            keepScreenOn = p[Keys.keepScreen] ?: d.keepScreenOn,
            thermalCutoffC = p[Keys.thermal] ?: d.thermalCutoffC,
            batteryCutoffPct = p[Keys.batteryCut] ?: d.batteryCutoffPct,
            darkTheme = p[Keys.dark] ?: d.darkTheme,
            selectedModelId = p[Keys.model] ?: d.selectedModelId,
            mqttEnabled = p[Keys.mqttEnabled] ?: d.mqttEnabled,
            mqttHost = p[Keys.mqttHost] ?: d.mqttHost,
            mqttPort = p[Keys.mqttPort] ?: d.mqttPort,
            mqttUser = p[Keys.mqttUser] ?: d.mqttUser,
            mqttPass = p[Keys.mqttPass] ?: d.mqttPass,
            mqttBaseTopic = p[Keys.mqttBaseTopic] ?: d.mqttBaseTopic,
            cameraApiEnabled = p[Keys.cameraApi] ?: d.cameraApiEnabled,
        )
    }

    /**
     * Reads false until setPro has written the key.
     */
    val isPro: Flow<Boolean> = context.dataStore.data.map { it[Keys.proUnlocked] ?: false }

    /** Developer override for Pro, stored separately from the unlocked flag. */
    val devPro: Flow<Boolean> = context.dataStore.data.map { it[Keys.devPro] ?: false }

    suspend fun setPro(value: Boolean) {
        context.dataStore.edit { it[Keys.proUnlocked] = value }
    }

    suspend fun setDevPro(value: Boolean) {
        context.dataStore.edit { it[Keys.devPro] = value }
    }

    /**
     * All fields are written in a single edit, so collectors of settings see the whole update at
     * once rather than field by field.
     */
    suspend fun update(s: AppSettings) {
        context.dataStore.edit {
            it[Keys.port] = s.port
            it[Keys.apiKey] = s.apiKey
            it[Keys.requireToken] = s.requireToken
            it[Keys.openai] = s.openAiEnabled
            it[Keys.ollama] = s.ollamaEnabled
            // The .name strings written here must match the valueOf parsing in settings; renaming
            // an enum constant makes previously stored values fall back to the default.
            it[Keys.backend] = s.backend.name
            it[Keys.profile] = s.profile.name
            it[Keys.scope] = s.accessScope.name
            it[Keys.autoStart] = s.autoStartOnBoot
            it[Keys.keepScreen] = s.keepScreenOn
            it[Keys.thermal] = s.thermalCutoffC
            it[Keys.batteryCut] = s.batteryCutoffPct
            it[Keys.dark] = s.darkTheme
            // A null id writes nothing, so any model id stored earlier stays and keeps being read
            // back.
            s.selectedModelId?.let { id -> it[Keys.model] = id }
            it[Keys.mqttEnabled] = s.mqttEnabled
            it[Keys.mqttHost] = s.mqttHost
            it[Keys.mqttPort] = s.mqttPort
            it[Keys.mqttUser] = s.mqttUser
            it[Keys.mqttPass] = s.mqttPass
            it[Keys.mqttBaseTopic] = s.mqttBaseTopic
            it[Keys.cameraApi] = s.cameraApiEnabled
        }
    }

    /**
     * The string names are the on-disk identifiers; changing one orphans the value saved under the
     * old name, and each name must stay paired with the same value type.
     */
    private object Keys {
        val port = intPreferencesKey("port")
        val apiKey = stringPreferencesKey("api_key")
        val requireToken = booleanPreferencesKey("require_token")
        val openai = booleanPreferencesKey("openai")
        val ollama = booleanPreferencesKey("ollama")
        val backend = stringPreferencesKey("backend")
        val profile = stringPreferencesKey("profile")
        val scope = stringPreferencesKey("scope")
        val autoStart = booleanPreferencesKey("auto_start")
        val keepScreen = booleanPreferencesKey("keep_screen")
        val thermal = intPreferencesKey("thermal")
        val batteryCut = intPreferencesKey("battery_cut")
        val dark = booleanPreferencesKey("dark")
        val model = stringPreferencesKey("model")
        val proUnlocked = booleanPreferencesKey("pro_unlocked")
        val mqttEnabled = booleanPreferencesKey("mqtt_enabled")
        val mqttHost = stringPreferencesKey("mqtt_host")
        val mqttPort = intPreferencesKey("mqtt_port")
        val mqttUser = stringPreferencesKey("mqtt_user")
        val mqttPass = stringPreferencesKey("mqtt_pass")
        val mqttBaseTopic = stringPreferencesKey("mqtt_base_topic")
        val cameraApi = booleanPreferencesKey("camera_api")
        val devPro = booleanPreferencesKey("dev_pro")
    }
}
