package pl.valnevo.gemmaserver.mqtt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence

/**
 * MQTT-client side of the Home Assistant bridge: a single connection that the
 * client reconnects by itself (automaticReconnect).
 *
 * - **Publish / connect / disconnect** block while the broker is unreachable,
 *   so the suspend wrappers run them on the IO dispatcher.
 * - **Received commands** arrive on a callback thread and are handed to
 *   [onCommand].
 *
 * Every topic is scoped by [deviceId].
 */
class MqttBridge(
    private val host: String,
    private val port: Int,
    private val user: String,
    private val pass: String,
    private val discoveryPrefix: String,
    internal val deviceId: String,
    /** (commandKey, rawPayload) from a cmd/<key> message. */
    internal val onCommand: (String, String) -> Unit = { _, _ -> },
) {
    @Volatile private var client: MqttClient? = null

    /** Connect, subscribe to commands, publish the discovery configs for the
     *  available models and mark the device online. Runs on the IO dispatcher. */
    suspend fun connectAndAnnounce(availableModels: List<String>) = withContext(Dispatchers.IO) {
        // The client id is fixed per deviceId, so a second instance with the same id makes the
        // broker drop the first connection.
        val c = MqttClient("tcp://$host:$port", "gemserv_$deviceId", MemoryPersistence())
        c.setCallback(object : MqttCallbackExtended {
            // cleanSession=true: subscriptions are not kept across a
            // reconnect, so subscribe again on every (re)connect.
            override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                // A failed resubscribe is swallowed, so commands stay unsubscribed until the next
                // reconnect.
                runCatching {
                    c.subscribe(HaDiscovery.cmdTopicFilter(deviceId), 1)
                }
            }
            override fun messageArrived(topic: String, message: MqttMessage) {
                // onCommand runs on the Paho callback thread and must not throw, because an
                // exception out of messageArrived makes Paho shut the connection down. Kotlin's
                // String(ByteArray) decodes the payload as UTF-8.
                onCommand(HaDiscovery.cmdKey(topic), String(message.payload))
            }
            override fun connectionLost(cause: Throwable?) {}
            override fun deliveryComplete(token: IMqttDeliveryToken?) {}
        })
        val opts = MqttConnectOptions().apply {
            isAutomaticReconnect = true
            isCleanSession = true
            connectionTimeout = 10
            if (user.isNotEmpty()) userName = user
            if (pass.isNotEmpty()) password = pass.toCharArray()
            // Retained LWT: the broker marks the device offline when the
            // connection drops.
            setWill(HaDiscovery.availabilityTopic(deviceId), HaDiscovery.OFFLINE.toByteArray(), 1, true)
        }
        // If connect throws, the client is closed and not set here, so publishState stays a no-op.
        try { c.connect(opts) } catch (e: MqttException) { c.close(); throw e }
        client = c
        c.subscribe(HaDiscovery.cmdTopicFilter(deviceId), 1)
        HaDiscovery.discoveryConfigs(discoveryPrefix, deviceId, availableModels)
            .forEach { (topic, payload) -> publish(c, topic, payload) }
        // Sent last and retained, replacing any retained LWT "offline" from an earlier session.
        publish(c, HaDiscovery.availabilityTopic(deviceId), HaDiscovery.ONLINE)
    }

    /** Publish the telemetry JSON to the state topic (retained); errors are ignored. */
    suspend fun publishState(payload: String): Unit = withContext(Dispatchers.IO) {
        val c = client ?: return@withContext
        runCatching { publish(c, HaDiscovery.stateTopic(deviceId), payload) }
    }

    /** Graceful stop: publish offline availability and disconnect cleanly
     *  (so the LWT is not sent), then close the client. */
    suspend fun disconnect() = withContext(Dispatchers.IO) {
        val c = client
        runCatching {
            c?.let {
                if (it.isConnected) {
                    publish(it, HaDiscovery.availabilityTopic(deviceId), HaDiscovery.OFFLINE)
                    it.disconnect()
                }
                it.close()
            }
        }
        // Cleared even if the disconnect failed, so later publishState calls do nothing.
        client = null
    }

    @Throws(MqttException::class)
    private fun publish(c: MqttClient, topic: String, payload: String) {
        // While disconnected or reconnecting, messages are dropped rather than queued. Because
        // they are retained, the next publish restores the broker's copy.
        if (!c.isConnected) return
        c.publish(topic, MqttMessage(payload.toByteArray()).apply {
            qos = 0
            isRetained = true
        })
    }
}
