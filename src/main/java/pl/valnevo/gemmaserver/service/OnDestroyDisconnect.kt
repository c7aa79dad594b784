/*
 * Lets a coroutine call disconnect on the given MQTT bridge through one invoke call.
 */
package pl.valnevo.gemmaserver.service

import kotlinx.coroutines.CoroutineScope
import pl.valnevo.gemmaserver.mqtt.MqttBridge

internal class OnDestroyDisconnect(private val bridge: MqttBridge) {
    suspend operator fun invoke(scope: CoroutineScope) {
        bridge.disconnect()
    }
}
