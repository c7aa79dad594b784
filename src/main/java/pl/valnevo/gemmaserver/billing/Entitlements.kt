/*
 * Reduces settings and model choices to what the free tier allows, and Pro users pass through
 * unchanged. clamp rewrites a copy of AppSettings and canUseModel checks a model id against the
 * free set. Both take isPro from the caller and keep no state.
 */
package pl.valnevo.gemmaserver.billing

import pl.valnevo.gemmaserver.settings.AccessScope
import pl.valnevo.gemmaserver.settings.AppSettings
import pl.valnevo.gemmaserver.settings.PerformanceProfile

/** Pure, stateless gating logic. */
object Entitlements {
    /**
     * Exact, case-sensitive ids; any other model needs Pro.
     */
    val FREE_MODEL_IDS: Set<String> = setOf("gemma-4-E4B-it", "gemma-4-E2B-it")

    fun clamp(s: AppSettings, isPro: Boolean): AppSettings {
        if (isPro) return s
        val profile =
            if (s.profile == PerformanceProfile.MAX || s.profile == PerformanceProfile.EXTENDED) {
                PerformanceProfile.BALANCED
            } else {
                s.profile
            }
        // Free tier: Pro-only switches are forced off and the top profiles fall back to BALANCED.
        return s.copy(
            accessScope = AccessScope.THIS_DEVICE,
            autoStartOnBoot = false,
            profile = profile,
            cameraApiEnabled = false,
            keepScreenOn = false,
        )
    }

    fun canUseModel(id: String, isPro: Boolean): Boolean = isPro || id in FREE_MODEL_IDS
}
