/*
 * Maps each performance profile to a fixed EngineOptions triple, with every argument
 * non-decreasing from POWER_SAVE through EXTENDED.
 */
package pl.valnevo.gemmaserver.settings

import pl.valnevo.gemmaserver.engine.EngineOptions

enum class PerformanceProfile {
    POWER_SAVE, BALANCED, MAX, EXTENDED;

    /** Mapowanie profilu wydajności na opcje silnika. */
    fun toEngineOptions(): EngineOptions = when (this) {
        POWER_SAVE -> EngineOptions(2, 2048, 1)
        BALANCED -> EngineOptions(4, 4096, 1)
        MAX -> EngineOptions(6, 8192, 4)
        // Differs from MAX only in the second argument, doubled from 8192 to 16384.
        EXTENDED -> EngineOptions(6, 16384, 4)
    }
}
