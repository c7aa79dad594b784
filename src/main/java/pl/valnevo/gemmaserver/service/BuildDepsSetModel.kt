/*
 * Holds a model id and, when invoked, passes it to the service's model-selection handler.
 */
package pl.valnevo.gemmaserver.service

import kotlinx.coroutines.CoroutineScope

internal class BuildDepsSetModel(private val service: LlmForegroundService, private val id: String) {
    suspend operator fun invoke(scope: CoroutineScope) {
        service.handleSetModel(id)
    }
}
