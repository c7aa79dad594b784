/*
 * Holds one MQTT topic and payload so a coroutine can later pass them to the service's command
 * handler.
 */
package pl.valnevo.gemmaserver.service

import kotlinx.coroutines.CoroutineScope

internal class ApplyMqttBridgeCommand(
    private val service: LlmForegroundService,
    private val topic: String,
    private val payload: String,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        service.handleMqttCommand(topic, payload)
    }
}
