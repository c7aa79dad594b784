/*
 * Forwards every state the engine's flow emits to a collector bound to the service.
 */
package pl.valnevo.gemmaserver.service

import kotlinx.coroutines.CoroutineScope
import pl.valnevo.gemmaserver.engine.LiteRtLmEngine

internal class BootStateCollection(private val engine: LiteRtLmEngine, private val service: LlmForegroundService) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // collect suspends here until the flow completes or the calling coroutine is cancelled.
        engine.state.collect(BootStateCollector(service))
    }
}
