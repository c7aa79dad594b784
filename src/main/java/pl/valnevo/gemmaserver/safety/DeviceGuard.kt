package pl.valnevo.gemmaserver.safety

/**
 * Decides whether generation should stop for thermal or battery safety.
 * The thermal check takes precedence; the battery cutoff only applies when not charging.
 */
class DeviceGuard(
    private val thermalCutoffC: Int,
    private val batteryCutoffPct: Int,
) {
    fun evaluate(batteryTempC: Double, batteryPct: Int, charging: Boolean): GuardDecision = when {
        // Thermal is checked first, so an overheated low battery reports STOP_THERMAL. Both
        // cutoffs are inclusive.
        batteryTempC >= thermalCutoffC -> GuardDecision.STOP_THERMAL
        !charging && batteryPct <= batteryCutoffPct -> GuardDecision.STOP_BATTERY
        else -> GuardDecision.OK
    }
}
