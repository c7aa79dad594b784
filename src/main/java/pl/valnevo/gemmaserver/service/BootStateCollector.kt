/*
 * Copies each emitted engine state into a holder on the service class, then rebuilds the
 * notification text from that state.
 */
package pl.valnevo.gemmaserver.service

import kotlinx.coroutines.flow.FlowCollector
import pl.valnevo.gemmaserver.engine.EngineState

internal class BootStateCollector(private val service: LlmForegroundService) : FlowCollector<EngineState> {
    override suspend fun emit(value: EngineState) {
        // Reached through the class name, so this holder is not tied to one service instance.
        LlmForegroundService.engineState.value = value
        service.updateNotification(service.notifText(value))
    }
}
