/*
 * An immutable single reading; batteryPct is -1 when the level is unknown.
 */
package pl.valnevo.gemmaserver.health

data class HealthSnapshot(
    val ramUsedMb: Long,
    val ramTotalMb: Long,
    val batteryPct: Int,
    val batteryTempC: Double,
    val charging: Boolean,
    val tokensPerSecond: Double,
    val cpuPercent: Double,
)
