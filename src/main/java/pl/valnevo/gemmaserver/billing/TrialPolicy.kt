/*
 * Derives the current entitlement from the stored trial record, the purchase flag and the dev
 * override, and keeps no state. Without a consumed record, no trial has started. Otherwise the
 * trial window and a clock-rollback check decide whether the trial grants Pro.
 */
package pl.valnevo.gemmaserver.billing

const val TRIAL_DURATION_MS = 604_800_000L
const val CLOCK_ROLLBACK_TOLERANCE_MS = 3_600_000L

/**
 * Pure trial policy: turns the stored trial record, the purchase state and the dev override
 * into the current entitlement.
 */
object TrialPolicy {
    fun evaluate(
        now: Long,
        record: TrialRecord?,
        purchased: Boolean,
        devPro: Boolean,
        durationMs: Long = TRIAL_DURATION_MS,
        rollbackToleranceMs: Long = CLOCK_ROLLBACK_TOLERANCE_MS,
    ): Entitlement {
        if (record == null || !record.consumed) {
            return Entitlement(
                pro = purchased || devPro || false,
                trial = TrialState(started = false, active = false, daysRemaining = 0, expired = false),
            )
        }
        // Counts as rolled back only if now is more than the tolerance before lastSeenMillis, and
        // a rollback ends the trial.
        val clockRolledBack = now < record.lastSeenMillis - rollbackToleranceMs
        val end = record.trialStartMillis + durationMs
        val active = !clockRolledBack && now < end
        val remainingMs = end - now
        // Rounds up: 1 ms left gives 1 day, and 86,400,001 ms gives 2.
        val daysRemaining = if (remainingMs <= 0) 0 else ((remainingMs + DAY_MS - 1) / DAY_MS).toInt()
        return Entitlement(
            pro = purchased || devPro || active,
            trial = TrialState(started = true, active = active, daysRemaining = if (active) daysRemaining else 0, expired = !active),
        )
    }
}

private const val DAY_MS = 86_400_000L
