/*
 * Stores each new settings value and recomputes the pro flag, then applies the diff between the
 * old and new effective configuration.
 */
package pl.valnevo.gemmaserver.service

import kotlinx.coroutines.flow.FlowCollector
import pl.valnevo.gemmaserver.settings.AppSettings

internal class ObserveSettingsCollector(private val service: LlmForegroundService) : FlowCollector<AppSettings> {
    override suspend fun emit(value: AppSettings) {
        // Taken before any field changes, so applyDiff gets the old view.
        val previous = service.effective()
        service.currentSettings = value
        service.isPro = service.computeEffectivePro()
        val current = service.effective()
        service.applyDiff(previous, current)
    }
}
