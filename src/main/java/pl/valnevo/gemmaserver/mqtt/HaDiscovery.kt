/*
 * Builds the MQTT topics and JSON payloads that announce this device's sensors, switches, model
 * select and restart button to a discovery listener, along with the state JSON that all of them
 * read. Every entity points at one shared state topic and picks its own field with a value_json
 * template. For that reason the keys in statePayload must stay in step with each valueKey and with
 * the select's model field. Commands come back on per-key cmd topics, which a subscriber matches
 * with cmdTopicFilter and splits with cmdKey. All entities share one availability topic and one
 * device block.
 */
package pl.valnevo.gemmaserver.mqtt

import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.json.add

object HaDiscovery {
    const val ONLINE = "online"
    const val OFFLINE = "offline"

    /**
     * All runtime topics live under gemserv/<deviceId>. For example, deviceId abc gives the state
     * topic gemserv/abc/state.
     */
    fun stateTopic(deviceId: String) = "gemserv/$deviceId/state"
    fun availabilityTopic(deviceId: String) = "gemserv/$deviceId/availability"
    fun cmdTopic(deviceId: String, key: String) = "gemserv/$deviceId/cmd/$key"
    /**
     * The + wildcard matches exactly one topic level, so this filter catches every cmd/<key>
     * topic. cmdKey then takes the text after the last slash, turning gemserv/abc/cmd/openai into
     * openai.
     */
    fun cmdTopicFilter(deviceId: String) = "gemserv/$deviceId/cmd/+"
    fun cmdKey(topic: String) = topic.substringAfterLast('/')

    /**
     * Each sensor's valueKey must name a field that statePayload writes. The unit and device class
     * are optional and are left out of the config when null.
     */
    val SENSORS = listOf(
        HaSensor("status", "Status", "status"),
        HaSensor("model", "Model", "model"),
        HaSensor("tps", "Tokens/s", "tokens_per_second", "tok/s"),
        HaSensor("requests", "Requests", "requests"),
        HaSensor("ram", "RAM used", "ram_used_mb", "MB"),
        HaSensor("battery", "Battery", "battery_pct", "%", "battery"),
        HaSensor("temp", "Battery temp", "battery_temp_c", "°C", "temperature"),
    )

    /**
     * Each switch reads its state from a statePayload field that holds ON or OFF, matching
     * payload_on and payload_off in switchConfigPayload.
     */
    val SWITCHES = listOf(
        HaSwitch("server", "Server", "server"),
        HaSwitch("camera", "Camera API", "camera"),
        HaSwitch("openai", "OpenAI API", "openai"),
        HaSwitch("ollama", "Ollama API", "ollama"),
    )

    /**
     * Discovery topics follow <prefix>/<component>/<deviceId>/<key>/config. The select and the
     * button use the fixed keys model and restart.
     */
    fun configTopic(prefix: String, deviceId: String, key: String) =
        "$prefix/sensor/$deviceId/$key/config"

    private fun switchConfigTopic(prefix: String, deviceId: String, key: String) =
        "$prefix/switch/$deviceId/$key/config"

    private fun selectConfigTopic(prefix: String, deviceId: String) =
        "$prefix/select/$deviceId/model/config"

    private fun buttonConfigTopic(prefix: String, deviceId: String) =
        "$prefix/button/$deviceId/restart/config"

    /**
     * The same identifiers value appears in every payload, which lets the listener group all
     * entities under one device.
     */
    private fun deviceBlock(builder: JsonObjectBuilder, deviceId: String) {
        builder.putJsonObject("device") {
            putJsonArray("identifiers") { add("gemserv_$deviceId") }
            put("name", "GemServ")
            put("manufacturer", "maker.example")
            put("model", "GemServ")
        }
    }

    fun configPayload(prefix: String, deviceId: String, sensor: HaSensor): String =
        buildJsonObject {
            put("name", sensor.name)
            put("unique_id", "gemserv_${deviceId}_${sensor.key}")
            put("state_topic", stateTopic(deviceId))
            put("availability_topic", availabilityTopic(deviceId))
            // The template pulls one field out of the shared state JSON. For example, valueKey
            // battery_pct reads that number from the object that statePayload builds.
            put("value_template", "{{ value_json.${sensor.valueKey} }}")
            sensor.unit?.let { put("unit_of_measurement", it) }
            sensor.deviceClass?.let { put("device_class", it) }
            deviceBlock(this, deviceId)
        }.toString()

    fun switchConfigPayload(prefix: String, deviceId: String, sw: HaSwitch): String =
        buildJsonObject {
            put("name", sw.name)
            // The sw_ segment keeps switch ids apart from sensor ids that share the same key.
            put("unique_id", "gemserv_${deviceId}_sw_${sw.key}")
            put("command_topic", cmdTopic(deviceId, sw.key))
            put("state_topic", stateTopic(deviceId))
            put("value_template", "{{ value_json.${sw.valueKey} }}")
            put("payload_on", "ON")
            put("payload_off", "OFF")
            put("availability_topic", availabilityTopic(deviceId))
            deviceBlock(this, deviceId)
        }.toString()

    /**
     * Options are copied in list order, and an empty models list yields an empty options array.
     */
    fun selectConfigPayload(prefix: String, deviceId: String, models: List<String>): String =
        buildJsonObject {
            put("name", "Model")
            put("unique_id", "gemserv_${deviceId}_model")
            put("command_topic", cmdTopic(deviceId, "model"))
            put("state_topic", stateTopic(deviceId))
            put("value_template", "{{ value_json.model }}")
            putJsonArray("options") { models.forEach { add(it) } }
            put("availability_topic", availabilityTopic(deviceId))
            deviceBlock(this, deviceId)
        }.toString()

    fun buttonConfigPayload(prefix: String, deviceId: String): String =
        buildJsonObject {
            put("name", "Restart")
            put("unique_id", "gemserv_${deviceId}_restart")
            put("command_topic", cmdTopic(deviceId, "restart"))
            // A press sends PRESS to cmd/restart. The button has no state topic.
            put("payload_press", "PRESS")
            put("availability_topic", availabilityTopic(deviceId))
            deviceBlock(this, deviceId)
        }.toString()

    /**
     * Returns topic-to-payload pairs in a fixed order: 7 sensors, 4 switches, the select, then the
     * button, for 13 pairs in all.
     */
    fun discoveryConfigs(
        prefix: String,
        deviceId: String,
        models: List<String>,
    ): List<Pair<String, String>> = buildList {
        for (sensor in SENSORS) {
            add(configTopic(prefix, deviceId, sensor.key) to configPayload(prefix, deviceId, sensor))
        }
        for (sw in SWITCHES) {
            add(switchConfigTopic(prefix, deviceId, sw.key) to switchConfigPayload(prefix, deviceId, sw))
        }
        add(selectConfigTopic(prefix, deviceId) to selectConfigPayload(prefix, deviceId, models))
        add(buttonConfigTopic(prefix, deviceId) to buttonConfigPayload(prefix, deviceId))
    }

    /**
     * The switch flags default to false, so a caller that omits them reports every switch as OFF.
     */
    fun statePayload(
        model: String,
        status: String,
        tokensPerSecond: Double,
        requests: Long,
        ramUsedMb: Long,
        batteryPct: Int,
        batteryTempC: Double,
        serverOn: Boolean = false,
        cameraOn: Boolean = false,
        openAiOn: Boolean = false,
        ollamaOn: Boolean = false,
    ): String = buildJsonObject {
        put("status", status)
        put("model", model)
        put("tokens_per_second", tokensPerSecond)
        put("requests", requests)
        put("ram_used_mb", ramUsedMb)
        put("battery_pct", batteryPct)
        put("battery_temp_c", batteryTempC)
        put("server", if (serverOn) "ON" else "OFF")
        put("camera", if (cameraOn) "ON" else "OFF")
        put("openai", if (openAiOn) "ON" else "OFF")
        put("ollama", if (ollamaOn) "ON" else "OFF")
    }.toString()
}
