/*
 * Holds an action string and, when invoked from a coroutine, hands it to the service's
 * server-action handler.
 */
package pl.valnevo.gemmaserver.service

import kotlinx.coroutines.CoroutineScope

internal class BuildDepsServerAction(private val service: LlmForegroundService, private val action: String) {
    suspend operator fun invoke(scope: CoroutineScope) {
        service.handleServerAction(action)
    }
}
